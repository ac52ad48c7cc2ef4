/*
 * Pairs one binding's consumer and producer settings. Spring Cloud Stream creates one instance per
 * binding through JmsExtendedBindingProperties and reads each half through the narrowed getters.
 */
package com.jalverex.spring.cloud.stream.binder.jms.properties;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

/**
 * The consumer and producer settings of one binding.
 */
public class JmsBindingProperties implements BinderSpecificPropertiesProvider {

    /**
     * Both halves start as default objects, so a binding that configures only one side still gets
     * defaults for the other, never null.
     */
    private JmsConsumerProperties consumer = new JmsConsumerProperties();
    private JmsProducerProperties producer = new JmsProducerProperties();

    /**
     * Narrows the interface's Object return type, so callers get the JMS consumer type without a
     * cast.
     */
    @Override
    public JmsConsumerProperties getConsumer() {
        return consumer;
    }

    public void setConsumer(JmsConsumerProperties consumer) {
        this.consumer = consumer;
    }

    @Override
    public JmsProducerProperties getProducer() {
        return producer;
    }

    public void setProducer(JmsProducerProperties producer) {
        this.producer = producer;
    }
}
