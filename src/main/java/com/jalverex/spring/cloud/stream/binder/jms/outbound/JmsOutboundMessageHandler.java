/*
 * Publishes batched Spring messages to JMS destinations, giving each calling thread its own JMS
 * connection, session and producer. handleMessage checks that the handler is running and that the
 * message is a batch. It then builds any missing JMS resources for the thread, retrying with
 * exponential backoff, and sends each payload through processSingleMessage. Finally it commits if
 * the session is transacted and resolves the publish acknowledgment callback. Any failure rolls
 * back, closes that thread's resources so the next batch rebuilds them, and becomes a
 * MessagingException that is also sent to the error channel. start must be called before batches
 * are accepted; stop waits for in-flight batches, then closes the resources of every thread.
 */
package com.jalverex.spring.cloud.stream.binder.jms.outbound;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.jms.headers.JmsBinderHeaders;
import com.jalverex.spring.cloud.stream.binder.jms.util.CustomJmsHeaderMapper;
import com.jalverex.spring.cloud.stream.binder.jms.util.CustomMessageConverter;
import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;
import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;
import com.jalverex.spring.cloud.stream.binder.jms.util.SharedConnectionResetCoordinator;

import jakarta.jms.CompletionListener;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.Lifecycle;
import org.springframework.integration.jms.JmsHeaderMapper;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.util.StringUtils;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

public class JmsOutboundMessageHandler implements MessageHandler, Lifecycle {
    private static final Logger logger = LoggerFactory.getLogger(JmsOutboundMessageHandler.class);
    /**
     * Random per-instance id that prefixWithID puts in each log line, so the log lines of several
     * handlers can be told apart.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Hands each thread a sequential number the first time tlID is read on that thread; the first
     * such thread gets 1.
     */
    private final AtomicInteger nthThread = new AtomicInteger();
    private static final String JMS_TIME_TO_LIVE_HEADER = "jms_timeToLive";

    /**
     * Default ExponentialBackOff settings drive the retry delays in
     * refreshJMSResourcesIfNecessary; each refresh starts a fresh execution from it.
     */
    private final ExponentialBackOff backoff = new ExponentialBackOff();

    private final ConnectionFactory connectionFactory;
    /**
     * Per-thread number used only in log prefixes.
     */
    private final ThreadLocal<Integer> tlID;
    /**
     * Per-thread JMS resources are kept in BinderThreadLocal rather than ThreadLocal, so stop can
     * reach and close the values created by every thread.
     */
    private final BinderThreadLocal<@Nullable Connection> tlConnection;
    private final BinderThreadLocal<@Nullable Session> tlSession;
    private final BinderThreadLocal<@Nullable MessageProducer> tlMessageProducer;
    private final DestinationType configDestinationType;
    private final String configDestinationName;
    /**
     * Built on first use from configDestinationType and configDestinationName, with the session of
     * whichever thread gets there first, then reused for every message that has no target
     * destination header.
     */
    private @Nullable Destination configDestination;
    private final boolean transacted;
    /**
     * Set through setPublishAsync; sends are asynchronous only when this is true, a callback
     * header is present and the session is not transacted.
     */
    private boolean isPublishAsync = false;

    private final MessageConverter messageConverter;
    private final JmsHeaderMapper headerMapper;

    private final Object lifecycleLock = new Object();
    /**
     * Counts threads currently inside handleMessage; stop waits for this to reach zero before it
     * closes resources.
     */
    private final AtomicInteger numActiveProcessingThreads = new AtomicInteger();
    /**
     * volatile so handleMessage threads see a stop without taking lifecycleLock.
     */
    private volatile boolean running;

    private final MessageChannel errorChannel;
    private final String bindingName;
    /**
     * Built by handleException; wraps a cause in a MessagingException and publishes it to the
     * error channel when one is set.
     */
    private final TriFunction<String, Exception, Message<?>, MessagingException> exceptionHandler;
    /**
     * Receives the exception from each failed resource refresh attempt that is about to be
     * retried.
     */
    private final Consumer<Exception> reportConnectionException;
    /**
     * Its generation is read before each refresh attempt and handed back to resetConnectionIfStale
     * when that attempt fails.
     */
    private final SharedConnectionResetCoordinator cxnResetCoordinator;

    public JmsOutboundMessageHandler(ConnectionFactory connectionFactory, String destinationName,
                                     DestinationType destinationType, boolean transacted, MessageChannel errorChannel,
                                     String bindingName, JMSProvider jmsProvider,
                                     Consumer<Exception> reportConnectionException,
                                     SharedConnectionResetCoordinator cxnResetCoordinator) {
        // Delegates with a CustomJmsHeaderMapper built for the given provider.
        this(connectionFactory, destinationName, destinationType, transacted, errorChannel, bindingName,
                new CustomJmsHeaderMapper(jmsProvider), reportConnectionException, cxnResetCoordinator);
    }

    public JmsOutboundMessageHandler(ConnectionFactory connectionFactory, String destinationName,
                                     DestinationType destinationType, boolean transacted, MessageChannel errorChannel,
                                     String bindingName, JmsHeaderMapper headerMapper,
                                     Consumer<Exception> reportConnectionException,
                                     SharedConnectionResetCoordinator cxnResetCoordinator) {
        logger.info(prefixWithID(String.format("Creating JmsOutboundMessageHandler with Destination '%s' of type '%s'",
                destinationName, destinationType), false));
        this.connectionFactory = connectionFactory;
        // withInitial gives a thread its number lazily, on its first prefixed log line.
        this.tlID = ThreadLocal.withInitial(nthThread::incrementAndGet);
        this.tlConnection = new BinderThreadLocal<>();
        this.tlSession = new BinderThreadLocal<>();
        this.tlMessageProducer = new BinderThreadLocal<>();
        this.configDestinationName = destinationName;
        this.configDestinationType = destinationType;
        this.transacted = transacted;
        this.messageConverter = new CustomMessageConverter();
        this.errorChannel = errorChannel;
        this.bindingName = bindingName;
        this.headerMapper = headerMapper;
        this.exceptionHandler = handleException();
        this.reportConnectionException = reportConnectionException;
        this.cxnResetCoordinator = cxnResetCoordinator;
    }

    /**
     * Sends one batch as a unit. Example: a batch of 3 payloads with a callback, async on and no
     * transaction sends 3 messages, each with a completion listener, and the listener resolves the
     * callback after the third completion; with async off, the callback gets onPublishSuccess here
     * after all 3 synchronous sends return.
     */
    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        List<Map<String, Object>> batchedHeaders;

        List<Object> batchedPayloads;
        int expectedTXSize;

        // Incremented before the running check, so stop, which clears running and then waits on
        // this count, cannot miss a thread that has already entered; the finally block always
        // decrements it.
        numActiveProcessingThreads.incrementAndGet();
        PublishAcknowledgmentCallback publishAckCallback = null;
        boolean effectivelyAsync = false;

        try {
            if (!isRunning()) {
                throw new IllegalStateException(prefixWithID("Cannot send message since message handler is not running or has been instructed to stop"));
            }

            // Batch mode is required: this header holds one header map per payload, and the
            // payload is the matching list.
            batchedHeaders = (List<Map<String, Object>>) message.getHeaders().get("scst_batchHeaders");
            // Messages that are not batches are rejected outright.
            if (batchedHeaders == null) {
                throw new IllegalArgumentException("This JMS Binder version only supports batched messages at the producer binding");
            }
            batchedPayloads = (List<Object>) message.getPayload();
            // Also the transaction size when transacted, since every payload of the batch goes
            // into one commit.
            expectedTXSize = batchedPayloads.size();

            // A size mismatch would pair headers with the wrong payloads.
            if (batchedHeaders.size() != batchedPayloads.size()) {
                throw new IllegalArgumentException("Received malformed batched message; headers and payloads are not of the same size");
            }

            if (logger.isDebugEnabled()) {
                logger.debug(prefixWithID(String.format("Processing a batch of size %d.", expectedTXSize)));
            }

            // The callback is optional; without it every send is synchronous and nothing is
            // acknowledged.
            publishAckCallback = message.getHeaders().get(
                    "solace_connector_scst_publishAcknowledgmentCallback",
                    PublishAcknowledgmentCallback.class);

            boolean publishAsync = (publishAckCallback != null) && isPublishAsync;

            // A transacted batch is committed right after the send loop, so its sends stay
            // synchronous.
            effectivelyAsync = publishAsync && !transacted;

            if (publishAsync && transacted) {
                logger.debug("isPublishAsync is true, however, the session is transacted. Will publish synchronously.");
            }

            // Creates any missing connection, session or producer for this thread, retrying with
            // backoff until it succeeds, the handler stops or the backoff gives up.
            refreshJMSResourcesIfNecessary();

            // One BatchMeta is shared by every send of the batch, so the asynchronous completion
            // listeners count against the same batch size.
            BatchMeta batchMeta = new BatchMeta(publishAckCallback, expectedTXSize, message);
            for (int n = 0; n < expectedTXSize; n++) {
                processSingleMessage(
                        batchedPayloads.get(n),
                        new MessageHeaders(batchedHeaders.get(n)),
                        effectivelyAsync,
                        batchMeta);
                if (logger.isDebugEnabled()) {
                    logger.debug(prefixWithID(String.format("Progress on batch processing %d/%d", n + 1, expectedTXSize)));
                }
            }

            if (transacted) {
                if (logger.isDebugEnabled()) {
                    logger.debug(prefixWithID(String.format("Committing transaction of size %d...", expectedTXSize)));
                }
                // Commits on this thread's session, the one every send above used.
                Objects.requireNonNull(tlSession.get()).commit();
                if (logger.isDebugEnabled()) {
                    logger.debug(prefixWithID(String.format("Transaction of size %d successfully committed", expectedTXSize)));
                }
            }

            // Lazily acknowledge the messages if using async ack
            if (!effectivelyAsync && publishAckCallback != null) {
                // In async mode the completion listener resolves the callback instead, so it is
                // resolved only once.
                publishAckCallback.onPublishSuccess();
            }
        } catch (Exception e) {
            // Restores the interrupt flag, which the backoff sleep in
            // refreshJMSResourcesIfNecessary clears when it throws InterruptedException.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Failure is reported even when, in a non-transacted batch, some messages were already
            // sent; those sends are not undone.
            if (publishAckCallback != null) {
                publishAckCallback.onPublishFailure(e);
            }
            // The session can be null here when resource creation failed, in which case there is
            // nothing to roll back.
            if (transacted && tlSession.get() != null) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug(prefixWithID(String.format("Caught exception '%s'; Rolling back transaction...", e.getMessage())));
                    }
                    Objects.requireNonNull(tlSession.get()).rollback();
                } catch (JMSException ex) {
                    logger.error(prefixWithID("Failed to rollback transaction"), ex);
                }
            }

            // Drops this thread's resources so the next batch rebuilds them through
            // refreshJMSResourcesIfNecessary.
            closeJMSResources();

            // The handler also publishes the exception to the error channel before it is thrown.
            throw exceptionHandler.apply(prefixWithID("Error encountered while processing batch"), e, message);
        } finally {
            numActiveProcessingThreads.decrementAndGet();
        }
    }

    /**
     * Resolves the destination, priority and TTL from one message's headers, converts the payload
     * with this thread's session and sends it with this thread's producer. That producer has no
     * fixed destination, so each send names its own.
     */
    private void processSingleMessage(Object payload, MessageHeaders headers, boolean effectivelyAsync, BatchMeta batchMeta) throws JMSException {
        // Check dynamic destination
        Destination destination;
        DestinationType destinationType = null;
        String destinationName = null;
        // A non-blank target destination header overrides the configured destination; the type
        // header is read only when this one is present.
        String destHeaderStr = headers.get("scst_targetDestination", String.class);
        if (StringUtils.hasText(destHeaderStr)) {
            if (logger.isDebugEnabled()) {
                logger.debug(prefixWithID(String.format("Publishing to a dynamic destination based on header values '%s' and '%s' (if present)", "scst_targetDestination", "solace_connector_scst_targetDestinationType")));
            }
            destinationName = destHeaderStr.trim();

            String destTypeHeaderStr = headers.get("solace_connector_scst_targetDestinationType", String.class);
            if (StringUtils.hasText(destTypeHeaderStr)) {
                // Trimmed and upper-cased, so ' topic ' is accepted as TOPIC.
                String targetDestinationType = destTypeHeaderStr.trim().toUpperCase();
                if (!targetDestinationType.equals(DestinationType.QUEUE.name()) &&
                        !targetDestinationType.equals(DestinationType.TOPIC.name())) {
                    throw new IllegalArgumentException(String.format("Incorrect value specified for header '%s'. " +
                                    "Expected [ %s|%s ] but actual value is [ %s ]", "solace_connector_scst_targetDestinationType",
                            DestinationType.TOPIC.name(), DestinationType.QUEUE.name(), targetDestinationType));
                }
                destinationType = DestinationType.valueOf(targetDestinationType);
            }
        }

        Integer priorityHeader = headers.get("jms_priority", Integer.class);
        // A missing priority or the sentinel -1 falls back to the JMS default priority.
        int priority = priorityHeader == null || priorityHeader == -1 ?
                jakarta.jms.Message.DEFAULT_PRIORITY :
                priorityHeader;
        Long ttlHeader = headers.get(JMS_TIME_TO_LIVE_HEADER, Long.class);
        // The default TTL, 0, means the message never expires.
        long ttl = ttlHeader == null ? jakarta.jms.Message.DEFAULT_TIME_TO_LIVE : ttlHeader;

        // Example: a message with no target header uses the cached configured destination; a
        // header value 'orders' with no type header creates a destination named orders of the
        // configured type, anew for each such message.
        if (destinationName == null) {
            if (configDestination == null) {
                configDestination = createDestination(configDestinationType, configDestinationName);
            }
            destination = configDestination;
        } else {
            destination = createDestination(destinationType == null ? configDestinationType : destinationType, destinationName);
        }

        // Convert Spring Message to JMS Message
        jakarta.jms.Message jmsMessage = Boolean.TRUE.equals(headers.get(JmsBinderHeaders.NULL_PAYLOAD)) ?
                tlSession.get().createMessage() : messageConverter.toMessage(payload, tlSession.get());
        // When the null-payload marker is set, the message above is an empty JMS message with no
        // body; in both cases the mapper then copies the Spring headers onto it.
        headerMapper.fromHeaders(headers, jmsMessage);

        if (logger.isDebugEnabled()) {
            logger.debug(prefixWithID(String.format("%s sending JMS message [ %s ] to destination [ %s ], priority [ %d ], timeToLive [ %d ]",
                    effectivelyAsync ? "Asynchronously" : "Synchronously", jmsMessage.getClass().getCanonicalName(), destination, priority, ttl)));
        }

        // Every message is sent PERSISTENT; async sends get a listener bound to the shared
        // BatchMeta, so completions are counted across the whole batch.
        if (effectivelyAsync) {
            Objects.requireNonNull(tlMessageProducer.get()).send(destination, jmsMessage, DeliveryMode.PERSISTENT, priority, ttl, new JMSCompletionListener(batchMeta, exceptionHandler));
        } else {
            Objects.requireNonNull(tlMessageProducer.get()).send(destination, jmsMessage, DeliveryMode.PERSISTENT, priority, ttl);
        }
    }

    /**
     * {@link #closeJMSResources()} is responsible for closing all potentially stale JMS resources.
     */
    private void closeJMSResources() {
        // With no resources for this thread there is nothing to close, and the info log is
        // skipped.
        if (tlMessageProducer.get() == null && tlSession.get() == null && tlConnection.get() == null) {
            return;
        }

        logger.info(prefixWithID("JMS resources will be refreshed..."));

        // Each close has its own try, so a failure closing the producer still lets the session and
        // connection close; the order is producer, session, connection.
        try {
            if (tlMessageProducer.get() != null) {
                tlMessageProducer.get().close();
            }
        } catch (Exception exception) {
            logger.debug(prefixWithID("Could not close producer"), exception);
        }

        try {
            if (tlSession.get() != null) {
                tlSession.get().close();
            }
        } catch (Exception exception) {
            logger.debug(prefixWithID("Could not close session"), exception);
        }

        try {
            if (tlConnection.get() != null) {
                tlConnection.get().close();
            }
        } catch (Exception exception) {
            logger.debug(prefixWithID("Could not close connection"), exception);
        }

        // Entries are removed even when a close failed, so the next refresh creates new resources.
        tlMessageProducer.remove();
        tlSession.remove();
        tlConnection.remove();
    }

    /**
     * Returns at once when all three resources exist for this thread. Otherwise it creates only
     * the missing ones, in the order connection, session, producer, and sleeps for the next
     * backoff interval after each failed attempt.
     */
    private void refreshJMSResourcesIfNecessary() throws JMSException, InterruptedException {
        if (tlConnection.get() != null && tlSession.get() != null && tlMessageProducer.get() != null) {
            return;
        }

        //Initial creation of JMS resources is handled via the refresh flow
        if (logger.isInfoEnabled()) {
            logger.info(prefixWithID("Creating/Refreshing JMS resources..."));
        }

        BackOffExecution backOffExecution = backoff.start();

        for (; ; ) {
            // Read before the attempt so that a failure can tell the coordinator which generation
            // of the shared connection it saw.
            int seenGeneration = cxnResetCoordinator.generation();
            try {
                if (tlConnection.get() == null) {
                    tlConnection.set(connectionFactory.createConnection());
                }
                if (transacted) {
                    logger.info(prefixWithID("Creating transacted session"));
                    if (tlSession.get() == null) {
                        // Both branches use CLIENT_ACKNOWLEDGE; only the transacted flag differs.
                        tlSession.set(tlConnection.get().createSession(true, Session.CLIENT_ACKNOWLEDGE));
                    }
                } else {
                    logger.info(prefixWithID("Creating non-transacted session"));
                    if (tlSession.get() == null) {
                        tlSession.set(tlConnection.get().createSession(false, Session.CLIENT_ACKNOWLEDGE));
                    }
                }
                if (tlMessageProducer.get() == null) {
                    // A null destination makes the producer unbound, which is why every send
                    // passes its destination.
                    tlMessageProducer.set(tlSession.get().createProducer(null));
                }

                logger.info(prefixWithID("JMS resources successfully refreshed"));
                break;
            } catch (Exception e) {
                // Partial resources from the failed attempt are closed, so the next attempt starts
                // from nothing.
                closeJMSResources();
                cxnResetCoordinator.resetConnectionIfStale(seenGeneration);
                long waitInterval = backOffExecution.nextBackOff();

                // Gives up and rethrows when the handler is stopping or the backoff returns STOP.
                if (!isRunning() || waitInterval == BackOffExecution.STOP) {
                    throw e;
                }
                String msg = "Could not refresh JMS resources - retrying using " + backOffExecution +
                        ". Cause: " + (e instanceof JMSException ? JmsUtils.buildExceptionMessage((JMSException) e) : e.getMessage());
                logger.warn(prefixWithID(msg));

                if (reportConnectionException != null) {
                    reportConnectionException.accept(e);
                }
                // An interrupt during the sleep throws InterruptedException out to handleMessage,
                // which restores the flag.
                Thread.sleep(waitInterval);
            }
        }

    }

    /**
     * Uses the current thread's session, so that thread's resources must already exist; the
     * default branch rejects any other DestinationType constant.
     */
    private Destination createDestination(DestinationType destinationType, String destinationName) throws JMSException {
        return switch (destinationType) {
            case QUEUE -> tlSession.get().createQueue(destinationName);
            case TOPIC -> tlSession.get().createTopic(destinationName);
            default -> throw new IllegalArgumentException(String.format("Unexpected destinationType: %s", destinationType));
        };
    }

    /**
     * Only sets the running flag; each thread's JMS resources are created lazily by its first
     * batch.
     */
    @Override
    public void start() {
        logger.info(prefixWithID("Starting JMS producer...", false));
        synchronized (lifecycleLock) {
            if (isRunning()) {
                logger.info(prefixWithID("Nothing to do, message handler is already running", false));
                return;
            }
            running = true;
        }
        logger.info(prefixWithID("Started JMS producer", false));
    }

    /**
     * Clears running first so new batches fail fast, then waits for in-flight batches to finish.
     * It then closes every thread's producers, sessions and connections in that order and empties
     * the maps, all while holding lifecycleLock.
     */
    @Override
    public void stop() {
        logger.info(prefixWithID(String.format("Stopping JMS producer to destination '%s'", configDestinationName), false));
        synchronized (lifecycleLock) {
            if (!isRunning()) {
                logger.info(prefixWithID("Nothing to do as message handler is already stopped", false));
                return;
            }
            running = false;

            boolean logged = false;
            // Spins without sleeping until the count reaches zero; the waiting message is logged
            // only once.
            while (numActiveProcessingThreads.get() > 0) {
                if (!logged) {
                    logger.info(prefixWithID("Waiting on " + numActiveProcessingThreads.get() + " processing threads to complete", false));
                    logged = true;
                }
            }
            logger.info(prefixWithID("All in-flight processing has completed. Closing JMS resources", false));

            try {
                for (MessageProducer messageProducer : tlMessageProducer.getValuesForAllThreads()) {
                    try {
                        messageProducer.close();
                    } catch (JMSException e) {
                        logger.debug(prefixWithID("JMS producer could not be closed", false), e);
                    }
                }

                for (Session session : tlSession.getValuesForAllThreads()) {
                    try {
                        session.close();
                    } catch (JMSException e) {
                        logger.debug(prefixWithID("JMS Session could not be closed", false), e);
                    }
                }

                for (Connection connection : tlConnection.getValuesForAllThreads()) {
                    try {
                        connection.close();
                    } catch (JMSException e) {
                        logger.debug(prefixWithID("JMS Connection could not be closed", false), e);
                    }
                }
            } finally {
                // The maps are cleared even if a close throws something other than JMSException,
                // so after a restart every thread rebuilds its resources.
                tlMessageProducer.clearThreadLocalMap();
                tlSession.clearThreadLocalMap();
                tlConnection.clearThreadLocalMap();
            }
        }
        logger.info(prefixWithID(String.format("Stopped JMS producer to destination '%s'", configDestinationName), false));
    }

    /**
     * Read at the start of each batch, so a change applies from the next batch on.
     */
    public void setPublishAsync(boolean publishAsync) {
        this.isPublishAsync = publishAsync;
    }

    public String getBindingName() {
        return bindingName;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public int getNumActiveProcessingThreads() {
        return numActiveProcessingThreads.get();
    }

    private String prefixWithID(String logMsg) {
        return prefixWithID(logMsg, true);
    }

    /**
     * Example: with id abc and thread number 2 the prefix is '<MessageHandler ID: abc-2> '.
     * Lifecycle logs pass false, so they do not assign the calling thread a number.
     */
    private String prefixWithID(String logMsg, boolean includeThreadID) {
        if (includeThreadID) {
            return String.format("<MessageHandler ID: %s-%d> %s", id, tlID.get(), logMsg);
        } else {
            return String.format("<MessageHandler ID: %s> %s", id, logMsg);
        }
    }

    /**
     * The returned function builds a MessagingException carrying the failing message and, if
     * given, the cause. When errorChannel is set it also sends the exception as an ErrorMessage,
     * then returns it so the caller can throw it.
     */
    private TriFunction<String, Exception, Message<?>, MessagingException> handleException() {
        return (description, cause, message) -> {
            MessagingException messagingException = cause != null ?
                    new MessagingException(message, description, cause) :
                    new MessagingException(message, description);
            if (errorChannel != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Publishing error to error channel");
                }
                errorChannel.send(new ErrorMessage(messagingException));
            }
            return messagingException;
        };
    }

    /**
     * Three-argument function, used here only for the exception handler.
     */
    @FunctionalInterface
    private interface TriFunction<T, U, V, R> {
        R apply(T t, U u, V v);
    }

    /**
     * Keyed by the Thread itself instead of using a real ThreadLocal, so stop can see and clear
     * the values of every thread; an entry stays until it is removed or the map is cleared.
     */
    private static class BinderThreadLocal<T extends @Nullable Object> {
        private final Map<Thread, T> threadLocalMap = new ConcurrentHashMap<>();

        void set(T value) {
            threadLocalMap.put(Thread.currentThread(), value);
        }

        T get() {
            return threadLocalMap.get(Thread.currentThread());
        }

        void remove() {
            threadLocalMap.remove(Thread.currentThread());
        }

        /**
         * Live view of the map's values, which stop iterates to close everything.
         */
        Collection<T> getValuesForAllThreads() {
            return threadLocalMap.values();
        }

        void clearThreadLocalMap() {
            threadLocalMap.clear();
        }
    }

    /**
     * Per-batch state shared by the completion listeners of one batch's asynchronous sends.
     */
    private static class BatchMeta {
        private final @Nullable PublishAcknowledgmentCallback publishAckCallback;
        private final int batchSize;
        private final Message<?> originalMessage;
        /**
         * Counts asynchronous completions; the listener compares it with batchSize.
         */
        private int processedCount = 0;
        /**
         * Ensures that only the first asynchronous failure resolves the callback and reaches the
         * exception handler.
         */
        private boolean hasEncounteredFailure = false;

        BatchMeta(@Nullable PublishAcknowledgmentCallback publishAckCallback, int batchSize, Message<?> originalMessage) {
            this.publishAckCallback = publishAckCallback;
            this.batchSize = batchSize;
            this.originalMessage = originalMessage;
        }

        int incrementProcessedAndGet() {
            return ++processedCount;
        }

        void markBatchAsFailed() {
            hasEncounteredFailure = true;
        }

        boolean hasEncounteredFailure() {
            return hasEncounteredFailure;
        }

        int getBatchSize() {
            return batchSize;
        }

        @Nullable PublishAcknowledgmentCallback getPublishAckCallback() {
            return publishAckCallback;
        }

        public Message<?> getOriginalMessage() {
            return originalMessage;
        }
    }

    /**
     * Resolves the batch's acknowledgment callback with success once all messages of the batch have completed,
     * or with failure on the first failed send; later failures in the same batch are ignored.
     */
    private record JMSCompletionListener(BatchMeta batchMeta,
                                         TriFunction<String, Exception, Message<?>, MessagingException> exceptionHandler) implements CompletionListener {
        /**
         * Resolves success once the count reaches the batch size, so a batch of 3 resolves on the
         * third completion. The callback is never null here, because async mode runs only when a
         * callback is present.
         */
        @Override
        public void onCompletion(jakarta.jms.Message message) {
            if (batchMeta.incrementProcessedAndGet() >= batchMeta.getBatchSize()) {
                logger.debug("Asynchronously sent batch of size {}. Resolving PublishAcknowledgmentCallback with SUCCESS. ", batchMeta.getBatchSize());
                Objects.requireNonNull(batchMeta.getPublishAckCallback()).onPublishSuccess();
            }
        }

        @Override
        public void onException(jakarta.jms.Message message, Exception exception) {
            // The MessagingException from the handler is not thrown here; it is only published to
            // the error channel when one is set.
            if (!batchMeta.hasEncounteredFailure()) {
                logger.debug("Asynchronous send failure for batch of size {}. Resolving PublishAcknowledgmentCallback with FAILURE. Exception: {}", batchMeta.getBatchSize(), exception.getMessage());
                Objects.requireNonNull(batchMeta.getPublishAckCallback()).onPublishFailure(exception);
                batchMeta.markBatchAsFailed();
                exceptionHandler.apply("Asynchronous send failed", exception, batchMeta.getOriginalMessage());
            } else {
                logger.debug("Asynchronous send failure for batch was handled on a previous message. Nothing to do");
            }
        }
    }
}
