package com.tibco.tibjms;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

/**
 * Stand-in for the TIBCO EMS client's connection factory, which no registry here serves. It has
 * only the members TibcoEMSJmsConfiguration calls and hands on to the Apache ActiveMQ Artemis
 * client, so the server URL must point at an Artemis broker (e.g. tcp://localhost:61616).
 */
public class TibjmsConnectionFactory extends ActiveMQConnectionFactory {

    public TibjmsConnectionFactory(String serverUrl) {
        super(serverUrl);
    }

    public void setUserName(String userName) {
        setUser(userName);
    }

    public void setUserPassword(String password) {
        setPassword(password);
    }
}
