package com.jalverex.spring.cloud.stream.binder.jms.inbound;

import jakarta.jms.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Holds no locks; each JmsReceiver creates and uses its own instance from its polling thread.
 */
public class BatchManager {
    private final Logger logger = LoggerFactory.getLogger(BatchManager.class);

    private final int maxBatchSize;

    private List<Object> payloads;
    private List<Map<String, Object>> batchedHeaders;
    private Message lastlyAddedMessage;

    public BatchManager(final int maxBatchSize) {
        if (maxBatchSize <= 0) {
            throw new IllegalArgumentException("maxBatchSize must be greater than 0");
        }
        this.maxBatchSize = maxBatchSize;
    }

    /**
     * Method to add one incoming JMS message to the current batch. The batch will
     * be completed and Spring message returned to the caller in case that the batch
     * is completed as a result of this addition, or null will be returned
     *
     * @param payload The {@link jakarta.jms.Message} payload
     * @param headers The {@link jakarta.jms.Message} headers
     * @param message The received {@link jakarta.jms.Message}, kept for acknowledgement
     * @return The Spring assembled batched message or null if the batch is not yet
     *         completed
     */
    public org.springframework.messaging.Message<?> addMessageToCurrentBatch(final Object payload,
            final Map<String, Object> headers, final Message message) {
        // The lists are created lazily and dropped by reset(), so null means no batch is in
        // progress.
        if (payloads == null) {
            payloads = new ArrayList<Object>(maxBatchSize);
            batchedHeaders = new ArrayList<Map<String, Object>>(maxBatchSize);
        }

        payloads.add(payload);
        batchedHeaders.add(headers);
        // Only the newest message is kept, because in CLIENT_ACKNOWLEDGE mode acknowledging it
        // also acknowledges every earlier message on the session.
        lastlyAddedMessage = message;

        logger.trace("Added message to batch: {}/{}", payloads.size(), maxBatchSize);

        // With maxBatchSize 3 the third call returns the batch; nothing is cleared here, so the
        // caller must call reset() afterwards.
        return payloads.size() >= maxBatchSize ? assembleSpringBatchedMessage() : null;
    }

    /**
     * Returns null for an empty batch; called directly to flush a partial batch when a poll finds
     * nothing.
     */
    public org.springframework.messaging.Message<?> assembleSpringBatchedMessage() {
        if (payloads == null || payloads.isEmpty())
            return null;

        logger.trace("Creating batch of size {}", payloads.size());
        return MessageBuilder.withPayload(payloads)
                .setHeader("scst_batchHeaders", batchedHeaders)
                .build();
    }

    public void reset() {
        this.payloads = null;
        this.batchedHeaders = null;
        this.lastlyAddedMessage = null;
    }

    public int getCurrentBatchSize() {
        return payloads == null ? 0 : payloads.size();
    }

    public Message getLastlyAddedMessage() {
        return lastlyAddedMessage;
    }
}
