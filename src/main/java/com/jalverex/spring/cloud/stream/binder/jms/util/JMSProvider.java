package com.jalverex.spring.cloud.stream.binder.jms.util;

/**
 * The JMS providers that can be selected with solace.connector-id.
 */
public enum JMSProvider {
    IBMMQ,
    ORACLEAQ,
    TIBCOEMS
}
