/*
 * Holds the connection factory, JMS provider, connection-exception reporter and shared reset
 * coordinator that handlers need. It builds JmsOutboundMessageHandler instances from those plus
 * each binding's destination, transaction flag, error channel and name. Each call to build returns
 * a new handler, which must still be started.
 */
package com.jalverex.spring.cloud.stream.binder.jms.outbound;

import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;
import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;
import com.jalverex.spring.cloud.stream.binder.jms.util.SharedConnectionResetCoordinator;

import jakarta.jms.ConnectionFactory;

import java.util.function.Consumer;

import org.springframework.messaging.MessageChannel;

public class JmsOutboundMessageHandlerFactory {
    private final ConnectionFactory connectionFactory;
    private final JMSProvider jmsProvider;
    private final Consumer<Exception> reportConnectionException;
    private final SharedConnectionResetCoordinator cxnResetCoordinator;

    public JmsOutboundMessageHandlerFactory(ConnectionFactory connectionFactory, JMSProvider jmsProvider,
                                             Consumer<Exception> reportConnectionException,
                                             SharedConnectionResetCoordinator cxnResetCoordinator) {
        this.connectionFactory = connectionFactory;
        this.jmsProvider = jmsProvider;
        this.reportConnectionException = reportConnectionException;
        this.cxnResetCoordinator = cxnResetCoordinator;
    }

    /**
     * Passes the provider, so the handler maps headers with a CustomJmsHeaderMapper for it.
     */
    public JmsOutboundMessageHandler build(String destinationName, DestinationType destinationType,
                                           boolean transacted, MessageChannel errorChannel, String bindingName) {
        return new JmsOutboundMessageHandler(connectionFactory, destinationName, destinationType, transacted,
                errorChannel, bindingName, jmsProvider, reportConnectionException, cxnResetCoordinator);
    }
}
