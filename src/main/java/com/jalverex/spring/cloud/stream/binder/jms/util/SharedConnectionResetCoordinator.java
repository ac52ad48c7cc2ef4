/*
 * Lets several users of one SingleConnectionFactory reset the shared connection once per failure:
 * each reads generation() before using it and, on failure, passes that value to
 * resetConnectionIfStale.
 */
package com.jalverex.spring.cloud.stream.binder.jms.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.SingleConnectionFactory;

public class SharedConnectionResetCoordinator {

    private final SingleConnectionFactory connectionFactory;
    private int generation = 0;
    private static final Logger LOGGER = LoggerFactory.getLogger(SharedConnectionResetCoordinator.class);

    public SharedConnectionResetCoordinator(SingleConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public synchronized int generation() {
        return this.generation;
    }

    public synchronized void resetConnectionIfStale(int seenGeneration) {
        // A caller still holding 3 resets and moves the counter to 4; later callers holding 3 do
        // nothing.
        if (seenGeneration == this.generation) {
            try {
                connectionFactory.resetConnection();
            } catch (Exception ex) {
                LOGGER.warn("Failed to reset JMS Connection", ex);
            }
            // Increments even when the reset fails, so callers holding the old value do not retry
            // it.
            generation++;
        }
    }
}
