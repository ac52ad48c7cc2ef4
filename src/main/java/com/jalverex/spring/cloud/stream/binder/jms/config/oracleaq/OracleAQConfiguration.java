package com.jalverex.spring.cloud.stream.binder.jms.config.oracleaq;

import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;

import oracle.jakarta.jms.AQjmsConnectionFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration class for Oracle AQ JMS connector.
 * This configuration is activated only when {@code solace.connector-id=ORACLEAQ}
 * is set and {@code AQjmsConnectionFactory} is on the classpath from the Oracle AQ dependency.
 */
@Configuration
@ConditionalOnClass(AQjmsConnectionFactory.class)
@ConditionalOnProperty(prefix = "solace", name = "connector-id", havingValue = "ORACLEAQ")
@Import(OracleAQJmsConfiguration.class)
public class OracleAQConfiguration {

    /**
     * Provides the {@link JMSProvider} for the Oracle AQ connector.
     *
     * @return the {@link JMSProvider} instance for Oracle AQ
     */
    @Bean
    public JMSProvider getJMSProvider() {
        // JmsReceiver checks for this value on topics and creates a plain durable subscriber
        // instead of the shared durable consumer every other provider gets.
        return JMSProvider.ORACLEAQ;
    }
}
