/*
 * Builds the JMS binder bean whenever the context has no other Binder bean, importing the JNDI,
 * provider-specific and health configurations. The connection factory from those imports is
 * wrapped in a Spring SingleConnectionFactory shared by all consumers, with its own reset
 * coordinator. Producers get a second shared connection with a random client ID, or reuse the
 * consumer connection when a client ID is configured. When a health contributor exists, a health
 * indicator watches the consumer connection and its monitor method becomes the exception reporter.
 * The inbound and outbound sides both receive that reporter.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config;

import com.jalverex.spring.cloud.stream.binder.jms.JMSMessageChannelBinder;
import com.jalverex.spring.cloud.stream.binder.jms.config.ibmmq.IBMMQConfiguration;
import com.jalverex.spring.cloud.stream.binder.jms.config.oracleaq.OracleAQConfiguration;
import com.jalverex.spring.cloud.stream.binder.jms.config.tibcoems.TibcoEMSConfiguration;
import com.jalverex.spring.cloud.stream.binder.jms.outbound.JmsOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.jms.outbound.JmsOutboundMessageHandlerFactory;
import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsBinderProperties;
import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsExtendedBindingProperties;
import com.jalverex.spring.cloud.stream.binder.jms.provisioning.JmsProvisioningProvider;
import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;
import com.jalverex.spring.cloud.stream.binder.jms.util.JmsCompositeHealthContributor;
import com.jalverex.spring.cloud.stream.binder.jms.util.JmsHealthIndicator;
import com.jalverex.spring.cloud.stream.binder.jms.util.SharedConnectionResetCoordinator;

import jakarta.jms.ConnectionFactory;

import java.util.UUID;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.config.ProducerMessageHandlerCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jndi.JndiLocatorDelegate;

@Configuration
@ConditionalOnMissingBean(Binder.class) // Allow users to provide their own binder implementation
@EnableConfigurationProperties({JmsExtendedBindingProperties.class, JmsBinderProperties.class})
@Import({JndiConfiguration.class, IBMMQConfiguration.class, TibcoEMSConfiguration.class, OracleAQConfiguration.class,
        JmsBinderHealthConfiguration.class})
public class JmsBinderAutoConfiguration {

    // Nullable parameters cover beans that the imported configurations create only under their own
    // conditions.
    @Bean
    JMSMessageChannelBinder jmsMessageChannelBinder(
            // May be null if no connection factory could be created; this is rejected below.
            @Nullable ConnectionFactory connectionFactory,
            @Qualifier("userConfiguredClientID") @Nullable String userConfiguredClientID,
            JmsExtendedBindingProperties jmsExtendedBindingProperties,
            @Nullable JmsCompositeHealthContributor jmsBinderHealthContributor,
            JmsBinderProperties jmsBinderProperties,
            @Nullable JndiLocatorDelegate jndiLocatorDelegate,
            @Nullable JMSProvider jmsProvider,
            @Nullable ProducerMessageHandlerCustomizer<JmsOutboundMessageHandler> jmsProducerMessageHandlerCustomizer) {

        // Fails fast at startup rather than building a binder that would fail on its first bind.
        if (connectionFactory == null) {
            throw new RuntimeException("Could not create a connection factory. This may be due to missing JMS " +
                    "provider classes on the classpath; consider reviewing the connector launch command");
        }

        // SingleConnectionFactory hands out one shared connection; reconnect-on-exception makes it
        // drop and recreate that connection after a connection-level JMS exception.
        SingleConnectionFactory singleConnectionFactoryForConsumers = new SingleConnectionFactory(connectionFactory);
        singleConnectionFactoryForConsumers.setReconnectOnException(true);
        SharedConnectionResetCoordinator resetCoordinatorForConsumers =
                new SharedConnectionResetCoordinator(singleConnectionFactoryForConsumers);

        SingleConnectionFactory singleConnectionFactoryForProducers;
        SharedConnectionResetCoordinator resetCoordinatorForProducers;
        // If the client provided a clientID, we assume it should be used for both consumers and producers
        if (userConfiguredClientID == null) {
            singleConnectionFactoryForProducers = new SingleConnectionFactory(connectionFactory);
            // JMS requires client IDs to be unique per connection, so a random UUID keeps the
            // producer connection distinct from the consumer connection.
            singleConnectionFactoryForProducers.setClientId(UUID.randomUUID().toString());
            singleConnectionFactoryForProducers.setReconnectOnException(true);
            resetCoordinatorForProducers = new SharedConnectionResetCoordinator(singleConnectionFactoryForProducers);
        } else {
            // Producers and consumers then share one connection and one reset coordinator.
            singleConnectionFactoryForProducers = singleConnectionFactoryForConsumers;
            resetCoordinatorForProducers = resetCoordinatorForConsumers;
        }

        // Stays null without a health contributor, so both sides run without exception reporting.
        Consumer<Exception> reportConnectionException = null;
        if (jmsBinderHealthContributor != null) {
            // The indicator watches only the consumer connection, even when producers have a
            // separate one.
            JmsHealthIndicator jmsHealthIndicator = new JmsHealthIndicator(
                    singleConnectionFactoryForConsumers, jmsBinderProperties, jmsProvider);
            jmsBinderHealthContributor.addConnectionComponent(jmsHealthIndicator);
            reportConnectionException = jmsHealthIndicator::monitorConnection;
        }

        JMSMessageChannelBinder jmsMessageChannelBinder = new JMSMessageChannelBinder(
                jndiLocatorDelegate,
                new JmsProvisioningProvider(),
                singleConnectionFactoryForConsumers,
                new JmsOutboundMessageHandlerFactory(
                        singleConnectionFactoryForProducers,
                        jmsProvider,
                        reportConnectionException,
                        resetCoordinatorForProducers),
                jmsProvider,
                reportConnectionException,
                resetCoordinatorForConsumers
        );
        // Both setters run after construction, so the binder's default properties are replaced
        // before it is returned to the container.
        jmsMessageChannelBinder.setExtendedBindingProperties(jmsExtendedBindingProperties);
        jmsMessageChannelBinder.setProducerMessageHandlerCustomizer(jmsProducerMessageHandlerCustomizer);
        return jmsMessageChannelBinder;
    }
}
