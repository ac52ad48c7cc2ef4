/*
 * Builds a TIBCO EMS connection factory from the server URL, client id and credentials bound under
 * jms-binder.tibcoems. It also exposes the client id as a bean. Both bean methods read the same
 * TibcoEMSProperties record and apply the same blank test to the client id.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config.tibcoems;

import com.tibco.tibjms.TibjmsConnectionFactory;

import jakarta.jms.ConnectionFactory;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * Builds the TIBCO EMS connection factory from jms-binder.tibcoems.*. A connection factory looked
 * up through JNDI takes its place.
 */
@Configuration
@EnableConfigurationProperties(TibcoEMSJmsConfiguration.TibcoEMSProperties.class)
public class TibcoEMSJmsConfiguration {

    /**
     * Spring calls this method only when no other ConnectionFactory bean is defined.
     */
    @Bean
    @ConditionalOnMissingBean(ConnectionFactory.class)
    public ConnectionFactory jmsConnectionFactory(TibcoEMSProperties properties) {
        // The server URL goes to the constructor, so the factory's target is fixed when it is
        // created.
        TibjmsConnectionFactory connectionFactory = new TibjmsConnectionFactory(properties.serverUrl());
        // A null or blank client id is not set on the factory.
        if (StringUtils.hasText(properties.clientId())) {
            connectionFactory.setClientID(properties.clientId());
        }
        // User name and password are applied together, and only when the user has text.
        if (StringUtils.hasText(properties.user())) {
            connectionFactory.setUserName(properties.user());
            connectionFactory.setUserPassword(properties.password());
        }
        return connectionFactory;
    }

    /**
     * Uses the same bean name as the IBM MQ configuration, and returns null under the same blank
     * rule that the factory applies.
     */
    @Bean("userConfiguredClientID")
    public @Nullable String userConfiguredClientID(TibcoEMSProperties properties) {
        return StringUtils.hasText(properties.clientId()) ? properties.clientId() : null;
    }

    /**
     * @param serverUrl e.g. tcp://localhost:7222
     */
    @ConfigurationProperties("jms-binder.tibcoems")
    public record TibcoEMSProperties(String serverUrl, @Nullable String user, @Nullable String password,
                                     @Nullable String clientId) {
    }
}
