/*
 * Builds an Oracle AQ connection factory from the JDBC URL and optional credentials bound under
 * jms-binder.oracleaq. The factory is created only when no other ConnectionFactory bean is
 * defined.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config.oracleaq;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;

import oracle.jakarta.jms.AQjmsConnectionFactory;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * Builds the Oracle AQ connection factory from jms-binder.oracleaq.*. A connection factory looked
 * up through JNDI takes its place. AQ needs no client id, so none is offered.
 */
@Configuration
@EnableConfigurationProperties(OracleAQJmsConfiguration.OracleAQProperties.class)
public class OracleAQJmsConfiguration {

    @Bean
    @ConditionalOnMissingBean(ConnectionFactory.class)
    public ConnectionFactory jmsConnectionFactory(OracleAQProperties properties) throws JMSException {
        // AQ connects through JDBC, so the URL is the only location setting the factory receives.
        AQjmsConnectionFactory connectionFactory = new AQjmsConnectionFactory();
        connectionFactory.setJdbcURL(properties.jdbcUrl());
        // Username and password are set only when the user has text; with no user, neither is
        // applied and the password is never read.
        if (StringUtils.hasText(properties.user())) {
            connectionFactory.setUsername(properties.user());
            connectionFactory.setPassword(properties.password());
        }
        // Unlike the IBM MQ and TIBCO EMS configurations, no userConfiguredClientID bean is
        // declared here.
        return connectionFactory;
    }

    /**
     * @param jdbcUrl e.g. jdbc:oracle:thin:@//localhost:1521/FREEPDB1
     */
    @ConfigurationProperties("jms-binder.oracleaq")
    public record OracleAQProperties(String jdbcUrl, @Nullable String user, @Nullable String password) {
    }
}
