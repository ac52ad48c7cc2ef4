package com.jalverex.spring.cloud.stream.binder.jms.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binder-wide settings under jms-binder. JndiConfiguration reads the prefix from this annotation's
 * value, so it must stay in value.
 */
@ConfigurationProperties(value = "jms-binder")
public class JmsBinderProperties {

    private JndiProperties jndi = new JndiProperties();
    private HealthCheck healthCheck = new HealthCheck();

    public JndiProperties getJndi() {
        return jndi;
    }

    public void setJndi(JndiProperties jndi) {
        this.jndi = jndi;
    }

    public HealthCheck getHealthCheck() {
        return healthCheck;
    }

    public void setHealthCheck(HealthCheck healthCheck) {
        this.healthCheck = healthCheck;
    }

    /**
     * How often a lost connection is checked, and after how many failed checks the binder health
     * turns DOWN.
     */
    public static class HealthCheck {
        /**
         * Milliseconds between two reconnect checks.
         */
        private long interval = 10000;
        /**
         * 0 means the health never turns DOWN and stays RECONNECTING.
         */
        private long reconnectAttemptsUntilDown = 10;

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public long getReconnectAttemptsUntilDown() {
            return reconnectAttemptsUntilDown;
        }

        public void setReconnectAttemptsUntilDown(long reconnectAttemptsUntilDown) {
            this.reconnectAttemptsUntilDown = reconnectAttemptsUntilDown;
        }
    }
}
