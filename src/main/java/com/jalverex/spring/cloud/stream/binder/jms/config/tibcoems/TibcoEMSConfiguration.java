package com.jalverex.spring.cloud.stream.binder.jms.config.tibcoems;

import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;
import com.tibco.tibjms.TibjmsConnectionFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration class for TIBCO EMS JMS connector. This configuration is
 * activated
 * only when {@code solace.connector-id=TIBCOEMS} is set and {@code TibjmsConnectionFactory}
 * is on the classpath from the TIBCO EMS JMS dependency.
 */
@Configuration
@ConditionalOnClass(TibjmsConnectionFactory.class)
@ConditionalOnProperty(prefix = "solace", name = "connector-id", havingValue = "TIBCOEMS")
@Import(TibcoEMSJmsConfiguration.class)
public class TibcoEMSConfiguration {
    /**
     * Provides the {@link JMSProvider} for the TIBCO EMS connector.
     *
     * @return the {@link JMSProvider} instance for TIBCO EMS
     */
    @Bean
    public JMSProvider getJMSProvider() {
        // On topics this provider, like any provider other than ORACLEAQ, gets a shared durable
        // consumer, so concurrent receivers attach to one subscription name.
        return JMSProvider.TIBCOEMS;
    }
}
