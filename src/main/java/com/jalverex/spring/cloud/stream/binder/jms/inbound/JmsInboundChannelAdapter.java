/*
 * Turns one consumer binding into a set of concurrent JMS receivers whose batches flow into the
 * Spring Integration output channel. The constructor copies transaction mode, concurrency, batch
 * size and binding name from the binding properties. doStart then builds a fixed thread pool with
 * one thread per receiver, creates the receivers, marks each one running and submits it. Every
 * receiver hands its assembled batches back through this adapter's sendMessage. doStop reverses
 * this: it flags every receiver to stop, shuts the pool down and waits up to 30 seconds before
 * interrupting the threads that remain.
 */
package com.jalverex.spring.cloud.stream.binder.jms.inbound;

import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;
import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;
import com.jalverex.spring.cloud.stream.binder.jms.util.SharedConnectionResetCoordinator;

import jakarta.jms.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.Message;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class JmsInboundChannelAdapter extends MessageProducerSupport {

    private final Logger logger = LoggerFactory.getLogger(JmsInboundChannelAdapter.class);
    /**
     * Random per-instance identifier, used only in the log message about an already running
     * adapter.
     */
    private final String id = UUID.randomUUID().toString();

    private final ConnectionFactory connectionFactory;
    private final boolean transacted;
    private final int concurrency;
    private final String destinationName;
    private final DestinationType destinationType;
    private final String durableSubscriptionName;
    private final int maxBatchSize;
    private final @Nullable JMSProvider jmsProvider;
    private final @Nullable Consumer<Exception> reportConnectionException;
    /**
     * Passed unchanged to every receiver this adapter creates, so all of them use the same
     * coordinator instance.
     */
    private final SharedConnectionResetCoordinator cxnResetCoordinator;
    private final String bindingName;

    private @Nullable ExecutorService executor;

    private final List<JmsReceiver> jmsReceivers;

    public JmsInboundChannelAdapter(
            final ConnectionFactory connectionFactory,
            final ExtendedConsumerProperties<JmsConsumerProperties> properties,
            final String destinationName,
            final DestinationType destinationType,
            final String durableSubscriptionName,
            final @Nullable JMSProvider jmsProvider,
            final @Nullable Consumer<Exception> reportConnectionException,
            final SharedConnectionResetCoordinator cxnResetCoordinator) {
        super();
        this.connectionFactory = connectionFactory;

        this.transacted = properties.getExtension().isTransacted();
        // Sets both the number of pool threads and the number of receivers; for example, a
        // concurrency of 3 gives three receivers, each on its own thread.
        this.concurrency = properties.getConcurrency();
        this.destinationName = destinationName;
        this.destinationType = destinationType;
        this.durableSubscriptionName = durableSubscriptionName;
        // Each receiver builds its own BatchManager from this size, so a batch never mixes
        // messages taken by different receivers.
        this.maxBatchSize = properties.getExtension().getBatchMaxSize();
        this.jmsProvider = jmsProvider;
        this.reportConnectionException = reportConnectionException;
        this.cxnResetCoordinator = cxnResetCoordinator;
        this.jmsReceivers = new ArrayList<>(this.concurrency);
        this.bindingName = properties.getBindingName();
    }

    @Override
    protected void doStart() {
        if (this.isRunning()) {
            logger.warn("Nothing to do. JmsInboundChannelAdapter {} is already running", this.id);
            return;
        }

        logger.info("Starting JmsInboundChannelAdapter");

        // Prepare the executor service to support n concurrent consumers. Each consumer
        // represents a JmsReceiver
        ThreadFactory threadFactory = new CustomizableThreadFactory("jms-scst-consumer-" + bindingName);
        // The pool size equals the concurrency, so every submitted receiver gets a dedicated
        // thread for its blocking loop instead of waiting in the pool's queue.
        this.executor = Executors.newFixedThreadPool(concurrency, threadFactory);
        for (int i = 0; i < concurrency; i++) {
            JmsReceiver jmsReceiver = new JmsReceiver(
                    this.connectionFactory,
                    this.transacted,
                    this.destinationName,
                    this.destinationType,
                    this.durableSubscriptionName,
                    this.maxBatchSize,
                    message -> this.sendMessage(message),
                    this.jmsProvider,
                    this.reportConnectionException,
                    this.cxnResetCoordinator);

            this.jmsReceivers.add(jmsReceiver);
            // The running flag must be set before submission; a receiver whose run starts while
            // the flag is false leaves its loop at once and ends.
            jmsReceiver.start();
            executor.submit(jmsReceiver);
        }
    }

    @Override
    protected void doStop() {
        logger.info("Stopping JmsInboundChannelAdapter; Signaling JMS Listeners to stop");
        // signal JMS Listeners to stop listening
        this.jmsReceivers.forEach(JmsReceiver::stop);

        logger.info("Shutdown of the executor service");
        // shutdown accepts no new tasks but lets running receivers finish; each one notices its
        // cleared flag after its current 25 ms poll or batch send.
        executor.shutdown();

        try {
            // Wait until all JmsReceiver threads are terminated
            if (executor.awaitTermination(30, TimeUnit.SECONDS)) {
                logger.info("All [ {} ] JMS Listeners were stopped successfully", this.concurrency);
            } else {
                logger.warn("JMS Listeners have not all terminated in a timely manner. Forcing shutdown of listeners...");
                // shutdownNow interrupts the remaining threads; a receiver sees this at its loop's
                // interrupt check or as an InterruptedException from its back-off sleep.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            logger.warn("Thread was interrupted during shutdown.", e);
            // Restores the interrupt status cleared by catching the exception, so callers of stop
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
