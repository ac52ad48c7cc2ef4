/*
 * Holds the per-binding consumer options: destination type, whether receiving is transacted, the
 * maximum number of messages per batch, and the durable subscription name used for topics.
 */
package com.jalverex.spring.cloud.stream.binder.jms.properties;

import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;

import org.jspecify.annotations.Nullable;

/**
 * JMS settings of a consumer binding, under spring.cloud.stream.jms.bindings.[binding].consumer.
 */
public class JmsConsumerProperties {

    /**
     * Queue is assumed unless a binding asks for a topic.
     */
    private DestinationType destinationType = DestinationType.QUEUE;
    private boolean transacted = false;
    /**
     * A batch holds at most this many messages, and the last batch may be smaller; the binder
     * refuses 0 when the application starts.
     */
    private int batchMaxSize = 100;
    /**
     * Required for topics and rejected for queues by the binder.
     */
    private @Nullable String durableSubscriptionName;

    public DestinationType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(DestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public boolean isTransacted() {
        return transacted;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public int getBatchMaxSize() {
        return batchMaxSize;
    }

    public void setBatchMaxSize(int batchMaxSize) {
        this.batchMaxSize = batchMaxSize;
    }

    public @Nullable String getDurableSubscriptionName() {
        return durableSubscriptionName;
    }

    public void setDurableSubscriptionName(@Nullable String durableSubscriptionName) {
        this.durableSubscriptionName = durableSubscriptionName;
    }
}
