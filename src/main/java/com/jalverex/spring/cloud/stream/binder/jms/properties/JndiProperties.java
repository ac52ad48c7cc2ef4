/*
 * Holds the bound JNDI settings: the environment Properties passed to the naming context, plus the
 * connection factory's JNDI name and the credentials used with it.
 */
package com.jalverex.spring.cloud.stream.binder.jms.properties;

import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * Settings under jms-binder.jndi.
 */
public class JndiProperties {

    /**
     * The JNDI environment, e.g. java.naming.factory.initial and java.naming.provider.url.
     */
    private Properties context = new Properties();
    /**
     * This is the nested settings class below, not the JMS interface. It is created eagerly so
     * that connection-factory.* values bind into an existing object.
     */
    private ConnectionFactory connectionFactory = new ConnectionFactory();

    public Properties getContext() {
        return context;
    }

    public void setContext(Properties context) {
        this.context = context;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * The JNDI name of the connection factory and the credentials it is used with.
     */
    public static class ConnectionFactory {
        /**
         * Left null when unset; all three fields are optional at binding time.
         */
        private @Nullable String name;
        private @Nullable String user;
        private @Nullable String password;

        public @Nullable String getName() {
            return name;
        }

        public void setName(@Nullable String name) {
            this.name = name;
        }

        public @Nullable String getUser() {
            return user;
        }

        public void setUser(@Nullable String user) {
            this.user = user;
        }

        public @Nullable String getPassword() {
            return password;
        }

        public void setPassword(@Nullable String password) {
            this.password = password;
        }
    }
}
