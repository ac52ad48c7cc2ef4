/*
 * Builds an IBM MQ connection factory in client mode from the jms-binder.ibmmq properties, and
 * publishes the configured client id as its own bean. Both bean methods read the same
 * IBMMQProperties record and apply the same blank test to the client id, so the id set on the
 * factory and the id bean always agree.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config.ibmmq;

import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.ibm.msg.client.jakarta.wmq.WMQConstants;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * Builds the IBM MQ connection factory from jms-binder.ibmmq.*, in client mode. A connection
 * factory looked up through JNDI takes its place.
 */
@Configuration
@EnableConfigurationProperties(IBMMQJmsConfiguration.IBMMQProperties.class)
public class IBMMQJmsConfiguration {

    /**
     * Spring calls this method only when no other ConnectionFactory bean is defined.
     */
    @Bean
    @ConditionalOnMissingBean(ConnectionFactory.class)
    public ConnectionFactory jmsConnectionFactory(IBMMQProperties properties) throws JMSException {
        MQConnectionFactory connectionFactory = new MQConnectionFactory();
        // Client transport reaches the queue manager over the network through host, port and
        // channel, so all three properties are used.
        connectionFactory.setTransportType(WMQConstants.WMQ_CM_CLIENT);
        connectionFactory.setHostName(properties.host());
        connectionFactory.setPort(properties.port());
        connectionFactory.setQueueManager(properties.queueManager());
        connectionFactory.setChannel(properties.channel());
        // A null, empty or whitespace-only client id is skipped, and the factory keeps its own
        // default.
        if (StringUtils.hasText(properties.clientId())) {
            connectionFactory.setClientID(properties.clientId());
        }
        // Credentials are set only when a user has text; without a user, the password is ignored
        // as well.
        if (StringUtils.hasText(properties.user())) {
            // MQCSP sends the password in full rather than cut to 12 characters.
            connectionFactory.setBooleanProperty(WMQConstants.USER_AUTHENTICATION_MQCSP, true);
            connectionFactory.setStringProperty(WMQConstants.USERID, properties.user());
            connectionFactory.setStringProperty(WMQConstants.PASSWORD, properties.password());
        }
        return connectionFactory;
    }

    /**
     * Returns null for a blank client id, using the same test as the factory, so consumers of this
     * named bean see an id exactly when the factory was given one.
     */
    @Bean("userConfiguredClientID")
    public @Nullable String userConfiguredClientID(IBMMQProperties properties) {
        return StringUtils.hasText(properties.clientId()) ? properties.clientId() : null;
    }

    /**
     * Defaults: host localhost, port 1414, channel SYSTEM.DEF.SVRCONN; user, password and clientId
     * may be left unset.
     */
    @ConfigurationProperties("jms-binder.ibmmq")
    public record IBMMQProperties(@DefaultValue("localhost") String host, @DefaultValue("1414") int port,
                                  @DefaultValue("") String queueManager,
                                  @DefaultValue("SYSTEM.DEF.SVRCONN") String channel,
                                  @Nullable String user, @Nullable String password, @Nullable String clientId) {
    }
}
