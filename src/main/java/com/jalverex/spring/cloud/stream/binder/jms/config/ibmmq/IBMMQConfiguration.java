package com.jalverex.spring.cloud.stream.binder.jms.config.ibmmq;

import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration class for IBM MQ JMS connector. This configuration is
 * activated
 * only when {@code solace.connector-id=IBMMQ} is set and {@code MQConnectionFactory}
 * is on the classpath from the IBM MQ JMS dependency.
 */
@Configuration
@ConditionalOnClass(MQConnectionFactory.class)
@ConditionalOnProperty(prefix = "solace", name = "connector-id", havingValue = "IBMMQ")
@Import(IBMMQJmsConfiguration.class)
public class IBMMQConfiguration {
    /**
     * Provides the {@link JMSProvider} for the IBM MQ connector.
     *
     * @return the {@link JMSProvider} instance for IBM MQ
     */
    @Bean
    public JMSProvider getJMSProvider() {
        // Registered only when both conditions above hold; with any other connector-id no
        // JMSProvider bean comes from here, which is why JmsReceiver takes the provider as
        // nullable.
        return JMSProvider.IBMMQ;
    }
}
