/*
 * Switches on JNDI support only when the environment sets the initial context factory under the
 * binder's JNDI context prefix. It then provides a JndiLocatorDelegate configured with the
 * binder's JNDI environment, which the binder uses for destination lookups. When a connection
 * factory name is also configured, it looks that factory up. If both user and password are set, it
 * wraps the factory so those credentials are used for each connection; otherwise it logs a warning
 * and returns the factory as found. A failed lookup stops startup with an IllegalArgumentException
 * naming the JNDI entry.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config;

import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsBinderProperties;
import com.jalverex.spring.cloud.stream.binder.jms.properties.JndiProperties;

import jakarta.jms.ConnectionFactory;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.jms.connection.UserCredentialsConnectionFactoryAdapter;
import org.springframework.jndi.JndiLocatorDelegate;
import org.springframework.util.StringUtils;

@Configuration
@Conditional({JndiConfiguration.JndiIsConfigured.class})
@EnableConfigurationProperties(JmsBinderProperties.class)
public class JndiConfiguration {

    // Used only for the warning about missing credentials.
    private final Logger logger = LoggerFactory.getLogger(JndiConfiguration.class);

    @Bean
    public JndiLocatorDelegate jndiLocatorDelegate(JmsBinderProperties jmsBinderProperties) {
        // Spring's resource-ref locator first tries a name with the "java:comp/env/" prefix when
        // the name carries none, then the plain name.
        JndiLocatorDelegate jndiLocatorDelegate = JndiLocatorDelegate.createDefaultResourceRefLocator();
        // The JNDI environment is taken entry by entry from the binder's jndi.context properties.
        jndiLocatorDelegate.setJndiEnvironment(jmsBinderProperties.getJndi().getContext());
        return jndiLocatorDelegate;
    }

    // Without a configured name this bean is skipped, and the auto-configuration receives the
    // connection factory from another configuration or null.
    @Bean
    @ConditionalOnProperty("jms-binder.jndi.connection-factory.name")
    public ConnectionFactory jmsConnectionFactory(JndiLocatorDelegate jndiLocatorDelegate,
                                                  JmsBinderProperties binderProperties) {
        JndiProperties jndiProperties = binderProperties.getJndi();

        try {
            ConnectionFactory connectionFactory = jndiLocatorDelegate.lookup(
                    jndiProperties.getConnectionFactory().getName(),
                    ConnectionFactory.class);
            // Both values must be non-blank; with only one of them set, the factory is returned
            // unwrapped and the warning is logged.
            if (StringUtils.hasText(jndiProperties.getConnectionFactory().getUser()) &&
                    StringUtils.hasText(jndiProperties.getConnectionFactory().getPassword())) {
                // Wrap it in a UserCredentialsConnectionFactoryAdapter. This class prioritizes the user credentials configured
                // in it over credentials that would be passed to the createConnection method.
                UserCredentialsConnectionFactoryAdapter connectionFactoryCredAdapter = new UserCredentialsConnectionFactoryAdapter();
                connectionFactoryCredAdapter.setTargetConnectionFactory(connectionFactory);
                connectionFactoryCredAdapter.setUsername(jndiProperties.getConnectionFactory().getUser());
                connectionFactoryCredAdapter.setPassword(jndiProperties.getConnectionFactory().getPassword());
                return connectionFactoryCredAdapter;
            } else {
                // The warning is logged and the factory is still returned; startup goes on.
                logger.warn(String.format("Connection factory %s was looked up from JNDI but no credentials were " +
                        "configured under 'jms-binder.jndi.connection-factory'. This may lead to connection failures.",
                        jndiProperties.getConnectionFactory().getName()));
                return connectionFactory;
            }
        } catch (NamingException e) {
            throw new IllegalArgumentException(String.format("The connection factory lookup for '%s' failed. Either " +
                            "the object does not exist or the jndi context is not configured correctly.",
                    jndiProperties.getConnectionFactory().getName()), e);
        }
    }

    // Matches when the initial-context-factory key is present under the JNDI context prefix; other
    // context keys alone do not enable JNDI.
    static class JndiIsConfigured extends SpringBootCondition {

        /**
         * Built from the prefix in JmsBinderProperties' ConfigurationProperties annotation, so a
         * prefix of jms-binder gives jms-binder.jndi.context. as the key root.
         */
        private static final String PREFIX =
                JmsBinderProperties.class.getAnnotation(ConfigurationProperties.class).value() + ".jndi.context.";
        private static final String INITIAL_CONTEXT_FACTORY_PROPERTY = "java.naming.factory.initial";

        @Override
        public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Only checks that the key exists; its value is not validated here.
            boolean match = context.getEnvironment().containsProperty(PREFIX + INITIAL_CONTEXT_FACTORY_PROPERTY);

            if (match) {
                return ConditionOutcome.match(ConditionMessage.of("Jndi environment configuration is provided."));
            } else {
                // The no-match message names the exact key to set, and it appears in Spring Boot's
                // condition report.
                return ConditionOutcome.noMatch(ConditionMessage.of(
                        String.format("No Jndi context configuration was found. To configure jndi, set as a minimum " +
                                        "'%s' under '%s'", INITIAL_CONTEXT_FACTORY_PROPERTY, PREFIX)));
            }
        }
    }
}
