/*
 * Runs one consumer loop on its own thread: it keeps a JMS connection, session and consumer alive,
 * collects received messages into batches, hands each batch to a callback, and then commits or
 * acknowledges it. Missing resources are built lazily by refreshJMSResourcesIfNecessary, which
 * retries with exponential back-off and asks the shared coordinator to reset a stale connection
 * after each failure. Any processing error closes all three resources so the next loop pass
 * rebuilds them. start must be called before run is executed, and stop ends the loop on its next
 * pass; the batch manager and JMS objects are touched only from the running thread.
 */
package com.jalverex.spring.cloud.stream.binder.jms.inbound;

import com.jalverex.spring.cloud.stream.binder.jms.util.CustomJmsHeaderMapper;
import com.jalverex.spring.cloud.stream.binder.jms.util.CustomMessageConverter;
import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;
import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;
import com.jalverex.spring.cloud.stream.binder.jms.util.SharedConnectionResetCoordinator;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.jms.JmsHeaderMapper;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

public class JmsReceiver implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(JmsReceiver.class);

    private final ConnectionFactory connectionFactory;

    /**
     * All three are null together whenever resources must be rebuilt; closeJMSResources clears
     * them as a group, and the refresh method fills in whatever is null.
     */
    private @Nullable Connection connection = null;
    private @Nullable Session session = null;
    private @Nullable MessageConsumer consumer = null;

    private final boolean transacted;

    private final String destinationName;
    private final DestinationType destinationType;
    private final String durableSubscriptionName;

    private final Consumer<Message<?>> sendMessage;

    /**
     * Written by start and stop from other threads and polled by the loop; the atomic gives
     * cross-thread visibility, so stop takes effect without locking.
     */
    private final AtomicBoolean isListenerRunning = new AtomicBoolean(false);
    /**
     * Uses Spring's default settings: waits start at 2000 ms and grow by a factor of 1.5 per
     * failure up to a 30 s cap, for example 2 s, 3 s, 4.5 s, 6.75 s.
     */
    private final ExponentialBackOff backoff = new ExponentialBackOff();

    private final MessageConverter messageConverter = new CustomMessageConverter();
    private final JmsHeaderMapper headerMapper = new CustomJmsHeaderMapper();

    private final BatchManager batchManager;
    private final @Nullable JMSProvider jmsProvider;
    private final @Nullable Consumer<Exception> reportConnectionException;
    private final SharedConnectionResetCoordinator cxnResetCoordinator;

    public JmsReceiver(
            final ConnectionFactory connectionFactory,
            final boolean transacted,
            final String destinationName,
            final DestinationType destinationType,
            final String durableSubscriptionName,
            final int maxBatchSize,
            final Consumer<Message<?>> sendMessage,
            final @Nullable JMSProvider jmsProvider,
            final @Nullable Consumer<Exception> reportConnectionException,
            final SharedConnectionResetCoordinator cxnResetCoordinator) {
        this.connectionFactory = connectionFactory;
        this.transacted = transacted;
        this.destinationName = destinationName;
        this.destinationType = destinationType;
        this.durableSubscriptionName = durableSubscriptionName;
        this.sendMessage = sendMessage;
        this.batchManager = new BatchManager(maxBatchSize);
        this.jmsProvider = jmsProvider;
        this.reportConnectionException = reportConnectionException;
        this.cxnResetCoordinator = cxnResetCoordinator;
    }

    @Override
    public void run() {
        try {
            while (isListenerRunning.get()) {
                // Turns an interrupt, such as the one from the executor's shutdownNow, into an
                // exception that leaves the loop through the outer catch.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("JMS Listener thread has been interrupted.");
                }

                // Blocks, retrying with back-off, until all three resources exist. If it gives up,
                // it throws a MessagingException that is not caught here, so run ends through its
                // finally block.
                refreshJMSResourcesIfNecessary();

                try {
                    Message<?> batchToSend = null;
                    // Waits at most 25 ms and returns null on timeout, which keeps the loop
                    // responsive to stop and lets an idle poll flush a partial batch.
                    jakarta.jms.Message message = this.consumer.receive(25L);

                    if (message != null) {
                        Object payload = this.messageConverter.fromMessage(message);
                        Map<String, Object> headers = this.headerMapper.toHeaders(message);
                        // Returns a batch only when this message fills it; with a maximum of 3,
                        // the first two calls return null and the third returns all three
                        // payloads.
                        batchToSend = this.batchManager.addMessageToCurrentBatch(payload, headers, message);
                    } else if (this.batchManager.getCurrentBatchSize() > 0) {
                        logger.trace(
                                "Latest consumer's poll returned no messages. Will create a partial batch.");
                        // An empty poll sends whatever is waiting; for example, two messages
                        // collected under a maximum of 10 are sent as a batch of two after 25 idle
                        // ms.
                        batchToSend = this.batchManager.assembleSpringBatchedMessage();
                    }

                    if (batchToSend != null) {
                        try {
                            // The acknowledgement below runs only if the callback returns without
                            // throwing, so a failing downstream handler leaves the batch
                            // unacknowledged.
                            this.sendMessage.accept(batchToSend);
                            logger.debug("Batch successfully processed");

                            if (this.transacted) {
                                // Commits every message received in the session since the last
                                // commit or rollback, which covers the whole batch just sent.
                                this.session.commit();
                            } else {
                                // In CLIENT_ACKNOWLEDGE mode, acknowledging one message
                                // acknowledges all messages the session has consumed, so the last
                                // message stands for the whole batch.
                                batchManager.getLastlyAddedMessage().acknowledge();
                            }
                        } catch (Exception e) {
                            if (this.transacted) {
                                logger.info("Batch processing failed. Rolling back transaction...");
                                // Rollback makes the batch's messages available for redelivery; an
                                // exception thrown here escapes to the outer catch, which closes
                                // the resources.
                                this.session.rollback();
                            } else {
                                logger.info("Batch processing failed. Recovering session...");
                                // recover restarts delivery from the oldest unacknowledged
                                // message, so the failed batch is received again.
                                this.session.recover();
                            }
                        } finally {
                            // Runs on success and failure alike, so the next message always starts
                            // a fresh batch.
                            this.batchManager.reset();
                        }
                    }

                } catch (Exception e) {
                    logger.warn("An unexpected processing error was caught", e);
                    // Drops the broken resources so the next pass rebuilds them; the discarded
                    // batch was never acknowledged or committed.
                    closeJMSResources();
                    this.batchManager.reset();
                }
            }
        } catch (final InterruptedException e) {
            logger.warn("JMS Listener thread has been interrupted.");
            // Restores the interrupt flag cleared by the exception, so the executor thread still
            // reports it.
            Thread.currentThread().interrupt();
        } finally {
            logger.info("JMS Listener is stopping... (interrupted: {})", Thread.currentThread().isInterrupted());
            closeJMSResources();
            // Cleared last, so isListenerRunning reads false only once the resources are closed,
            // however run ended.
            isListenerRunning.set(false);
            logger.info("JMS Listener has closed all its resources and is now terminated.");
        }
    }

    private void refreshJMSResourcesIfNecessary() throws InterruptedException {
        if (this.connection != null && this.session != null && this.consumer != null) {
            return;
        }

        logger.info("Creating/Refreshing consumer JMS resources...");

        // A new execution per refresh, so each outage starts again at the shortest wait.
        final BackOffExecution backOffExecution = backoff.start();

        while (true) { // Keep looping and retrying until succesful or stopped or interrupted
            // Snapshot generation BEFORE creating any resources so we know which connection
            // is stale if this attempt fails.
            int seenGeneration = cxnResetCoordinator.generation();

            try {
                if (this.connection == null) {
                    this.connection = this.connectionFactory.createConnection();
                }

                if (this.transacted) {
                    logger.info("Creating transacted session");
                    if (this.session == null) {
                        // When the first argument is true, JMS ignores the acknowledge mode, and
                        // the session commits or rolls back instead.
                        this.session = this.connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
                    }
                } else {
                    logger.info("Creating non-transacted session");
                    if (this.session == null) {
                        // Client acknowledgement lets the loop acknowledge a batch only after the
                        // callback succeeds.
                        this.session = this.connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                    }
                }

                if (this.consumer == null) {
                    if (this.destinationType == DestinationType.TOPIC) {
                        if (this.jmsProvider == JMSProvider.ORACLEAQ) {
                            logger.info(
                                    "Creating durable consumer on topic [ {} ] and durableSubscription [ {} ]",
                                    this.destinationName, this.durableSubscriptionName);
                            // Oracle AQ gets a classic durable subscriber; the subscription name
                            // identifies the durable subscription across reconnects.
                            this.consumer = this.session.createDurableSubscriber(
                                    this.session.createTopic(this.destinationName),
                                    this.durableSubscriptionName);
                        } else {
                            logger.info(
                                    "Creating shared durable consumer on topic [ {} ] and durableSubscription [ {} ]",
                                    this.destinationName, this.durableSubscriptionName);
                            // A shared durable consumer lets several receivers using the same
                            // subscription name divide the subscription's messages among them.
                            this.consumer = this.session.createSharedDurableConsumer(
                                    this.session.createTopic(this.destinationName),
                                    this.durableSubscriptionName);
                        }
                    } else {
                        logger.info("Creating consumer on queue [ {} ]", this.destinationName);
                        // On a queue each receiver is a competing consumer, so each message goes
                        // to one receiver.
                        this.consumer = this.session.createConsumer(this.session.createQueue(this.destinationName));
                    }
                }

                // A connection is created stopped; without start, receive would deliver no
                // messages.
                this.connection.start();
                logger.info("Consumer JMS resources successfully refreshed");
                return;
            } catch (final Exception e) {
                closeJMSResources();

                // Reset the shared connection if it is still the one seen by this attempt
                cxnResetCoordinator.resetConnectionIfStale(seenGeneration);

                final long waitInterval = backOffExecution.nextBackOff();

                if (isListenerRunning.get() && waitInterval != BackOffExecution.STOP) {
                    final String msg = "Could not refresh consumer JMS resources - retrying using "
                            + backOffExecution
                            + ". Cause: "
                            + (e instanceof JMSException ? JmsUtils.buildExceptionMessage((JMSException) e)
                                    : e.getMessage());
                    logger.warn(msg);
                    // Each failed attempt is reported to the optional callback before sleeping.
                    if (reportConnectionException != null)
                        reportConnectionException.accept(e);
                    // An interrupt during this sleep throws InterruptedException, which ends run
                    // through its outer catch.
                    Thread.sleep(waitInterval);
                } else {
                    final String msg = "Aborting connection recovery. Either the Listener has been asked to stop or the number of retries have been exhausted.";
                    logger.info(msg);
                    // This exception is unchecked, so it passes out of run and ends this
                    // receiver's task.
                    throw new MessagingException(msg, e);
                }
            }
        }
    }

    /**
     * Closes the consumer, the session and the connection in that order, each in its own try so
     * that one failure does not skip the rest, then clears all three fields. Calling it with
     * nothing open returns at once.
     */
    private void closeJMSResources() {
        if (this.consumer == null && this.session == null && this.connection == null) {
            return;
        }

        logger.info("Closing JMS consumer resources...");

        try {
            if (this.consumer != null)
                this.consumer.close();
        } catch (Exception exception) {
            logger.warn("Could not close producer", exception);
        }

        try {
            if (this.session != null)
                this.session.close();
        } catch (Exception exception) {
            logger.warn("Could not close session", exception);
        }

        try {
            if (this.connection != null)
                this.connection.close();
        } catch (Exception exception) {
            logger.warn("Could not close connection", exception);
        }

        this.consumer = null;
        this.session = null;
        this.connection = null;
    }

    public void start() {
        // Must happen before the runnable is executed, or run finds the flag false and exits
        // immediately.
        this.isListenerRunning.set(true);
    }

    public void stop() {
        // The loop notices this on its next pass, after the current poll, batch send or back-off
        // sleep returns.
        this.isListenerRunning.set(false);
    }

    public boolean isListenerRunning() {
        return this.isListenerRunning.get();
    }
}
