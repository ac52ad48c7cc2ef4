/*
 * Holds the per-binding producer options: the destination type, which defaults to QUEUE, and
 * whether sends are transacted, which is off by default.
 */
package com.jalverex.spring.cloud.stream.binder.jms.properties;

import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;

/**
 * JMS settings of a producer binding, under spring.cloud.stream.jms.bindings.[binding].producer.
 */
public class JmsProducerProperties {

    /**
     * Queue is assumed unless a binding asks for a topic.
     */
    private DestinationType destinationType = DestinationType.QUEUE;
    private boolean transacted = false;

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
}
