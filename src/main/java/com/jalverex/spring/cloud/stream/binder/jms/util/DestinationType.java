package com.jalverex.spring.cloud.stream.binder.jms.util;

/**
 * What a binding's destination name stands for. UNKNOWN means the name is a JNDI name, and the
 * looked-up object tells whether it is a queue or a topic.
 */
public enum DestinationType {
    QUEUE,
    TOPIC,
    UNKNOWN
}
