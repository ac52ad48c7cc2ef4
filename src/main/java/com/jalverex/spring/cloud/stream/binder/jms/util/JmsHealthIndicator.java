/*
 * Reports JMS connectivity as a Spring Boot health status: each check opens a connection from the
 * shared SingleConnectionFactory, starts it under a five-second watchdog, and returns UP with the
 * provider name, or else RECONNECTING or DOWN. A failed check, from health(), the constructor or
 * the factory's exception listener, goes to monitorConnection, which queues a task on a
 * single-thread executor. That task repeats the check at the configured fixed interval until it
 * sees UP or the executor is shut down. Once the configured attempts run out it sets the shared
 * isDown flag, so later failed checks report DOWN instead of RECONNECTING.
 */
package com.jalverex.spring.cloud.stream.binder.jms.util;

import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsBinderProperties;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.boot.health.contributor.Status;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.FixedBackOff;

public class JmsHealthIndicator implements HealthIndicator {

    private final Logger logger = LoggerFactory.getLogger(JmsHealthIndicator.class);
    private final SingleConnectionFactory connectionFactory;
    private static final String STATUS_RECONNECTING = "RECONNECTING";
    private final FixedBackOff backoff;
    private final JMSProvider jmsProvider;
    /**
     * Written both by the thread that calls health() and by the monitoring thread, so volatile
     * lets each see the other's writes.
     */
    private volatile boolean isDown = false;
    private final ExecutorService healthMonitoringExecutor;

    /**
     * Kept as a field so monitorConnection can see whether a task is waiting; a task that is
     * already running has left this queue.
     */
    private final LinkedBlockingQueue<Runnable> executorTaskQueue = new LinkedBlockingQueue<>();

    public JmsHealthIndicator(
            SingleConnectionFactory singleConnectionFactory,
            JmsBinderProperties jmsBinderProperties,
            JMSProvider jmsProvider
    ) {
        this.jmsProvider = jmsProvider;
        // One core and one maximum thread, so at most one monitoring task runs at a time and any
        // others wait in executorTaskQueue.
        this.healthMonitoringExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, this.executorTaskQueue, new ConnectionMonitorThreadFactory("jms-reconnection-task"));
        this.connectionFactory = singleConnectionFactory;
        // When the shared connection fails, the factory passes the exception here, so monitoring
        // starts without waiting for the next health probe.
        this.connectionFactory.setExceptionListener(this::monitorConnection);

        long reconnectAttemptsUntilDown =
                jmsBinderProperties.getHealthCheck().getReconnectAttemptsUntilDown();
        // Zero configured attempts is turned into Long.MAX_VALUE, so the backoff in practice never
        // stops and status stays RECONNECTING. With an interval of 5000 ms and 6 attempts,
        // nextBackOff returns 5000 six times, then STOP.
        this.backoff = new FixedBackOff(
                jmsBinderProperties.getHealthCheck().getInterval(),
                reconnectAttemptsUntilDown == 0 ? Long.MAX_VALUE : reconnectAttemptsUntilDown
        );

        // Checking once at construction means an unreachable broker at startup starts monitoring
        // at once.
        Health initialHealth = doHealthCheck();
        if (initialHealth.getStatus() != Status.UP) {
            monitorConnection(null);
        }
    }

    /**
     * Synchronized so two callers cannot both see an empty queue and each submit a task; e is only
     * used in the log message and is null when a failed check calls this.
     */
    public synchronized void monitorConnection(Exception e) {
        // An empty queue can also mean a task is running with none waiting; a new task is then
        // queued and runs after the current one returns.
        if (this.executorTaskQueue.isEmpty()) {
            logger.debug("Scheduling health monitoring task.{}", e == null ? "" : " Observed exception: %s".formatted(e.getMessage()));
            this.healthMonitoringExecutor.submit(new HealthMonitoringTask());
        } else {
            logger.debug("An health monitoring task is already scheduled - no need to reschedule.");
        }
    }

    /**
     * Called when the binder's context closes: interrupts a running monitoring task and ends the
     * worker thread, which would otherwise outlive the context and keep the JVM from exiting.
     */
    public void shutdown() {
        this.healthMonitoringExecutor.shutdownNow();
    }

    @Override
    public Health health() {
        if (logger.isDebugEnabled()) {
            logger.debug("Performing health check");
        }
        Health health = doHealthCheck();
        if (health.getStatus() != Status.UP) {
            monitorConnection(null);
        }
        return health;
    }

    protected Health doHealthCheck() {
        Health.Builder builder = new Health.Builder();
        try (Connection connection = this.connectionFactory.createConnection()) {
            // Starting a connection to an unreachable broker may block; the watchdog closes the
            // connection if start has not finished within five seconds.
            new MonitoredConnection(connection).start();

            builder
                    .up()
                    .withDetail("provider", connection.getMetaData().getJMSProviderName());

            // Reset the down flag (so we can tell the next time the connection dies whether we've already logged)
            this.isDown = false;
        } catch (Exception ex) {
            // Failures report the custom RECONNECTING status until a monitoring task has used up
            // its backoff and set isDown, then DOWN.
            if (this.isDown) {
                builder.down(ex);
            } else {
                builder.status(STATUS_RECONNECTING).withException(ex);
            }
        }

        Health health = builder.build();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Performed JMS binder health check: current health: %s", health.getStatus()));
        }
        return health;
    }

    private class HealthMonitoringTask implements Runnable {

        @Override
        public void run() {
            // Each task gets a fresh execution, so the attempt count restarts with every newly
            // submitted task.
            BackOffExecution backOffExecution = backoff.start();
            // The loop ends when a check reports UP or the indicator is shut down (a connection
            // attempt may swallow the interrupt). After the backoff is used up, it keeps polling at
            // the fixed interval.
            while (!healthMonitoringExecutor.isShutdown()) {
                Health health = doHealthCheck();
                if (health.getStatus() == Status.UP) {
                    logger.info("JMS connection was successfully recovered. Transitioning JMS binder health status to 'UP'");
                    isDown = false;
                    return;
                }
                long waitInterval = backOffExecution.nextBackOff();
                if (waitInterval == BackOffExecution.STOP) {
                    // Only log when we transition to DOWN status.
                    if (!isDown) {
                        logger.warn(
                                "Could not recover the JMS connection within timeout [ {} ]. Transitioning JMS binder health status to 'DOWN'. The " +
                                        "binder will automatically recover when underlying connectivity issues are resolved.",
                                backoff.getInterval() * backoff.getMaxAttempts()
                        );
                        isDown = true;
                    }
                    // No more attempts: keep retrying at the fixed interval.
                    waitInterval = backoff.getInterval();
                }
                try {
                    Thread.sleep(waitInterval);
                } catch (InterruptedException e) {
                    logger.warn("Thread was interrupted");
                    // shutdownNow interrupts this sleep; the flag is restored and the exception
                    // ends the task.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }

    }

    /**
     * Pairs one check's connection with a watcher thread that closes it if start, plus session
     * creation for Oracle AQ, has not finished within five seconds.
     */
    private final class MonitoredConnection {

        private final CountDownLatch latch = new CountDownLatch(1);

        private final Connection connection;

        MonitoredConnection(Connection connection) {
            this.connection = connection;
        }

        void start() throws JMSException {
            Thread connectionWatcher = new Thread(() -> {
                try {
                    // The latch is counted down at the end of start, so await returns false only
                    // when start took longer than five seconds.
                    if (!this.latch.await(5, TimeUnit.SECONDS)) {
                        logger.trace("Connection failed to start within 5 seconds and will be closed.");
                        closeConnection();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }, "jms-health-indicator");
            connectionWatcher.start();
            this.connection.start();
            // For ORACLEAQ the check also opens and closes a session, so an UP result needs a
            // session as well as a started connection.
            if (jmsProvider == JMSProvider.ORACLEAQ) {
                Session session = this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                if (session != null) {
                    session.close();
                }
            }
            // If start threw before this line, the latch is never counted down and the watcher
            // closes the connection after the timeout.
            this.latch.countDown();
        }

        /**
         * Errors are ignored because the connection is abandoned either way.
         */
        private void closeConnection() {
            try {
                this.connection.close();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Every thread gets the same fixed name, which the single-thread pool allows.
     */
    private record ConnectionMonitorThreadFactory(String threadName) implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, this.threadName);
        }
    }
}
