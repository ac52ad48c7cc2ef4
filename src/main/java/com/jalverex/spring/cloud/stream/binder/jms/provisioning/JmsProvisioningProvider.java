/*
 * Turns each binding's destination name into a destination object without contacting the broker.
 * Producer and consumer bindings both get the same record, built from the name alone. The consumer
 * group and the extended properties play no part.
 */
package com.jalverex.spring.cloud.stream.binder.jms.provisioning;

import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsProducerProperties;

import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

/**
 * JMS destinations are administered on the broker, so nothing is created here; the binding's
 * destination name is handed through to the binder.
 */
public class JmsProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<JmsConsumerProperties>,
        ExtendedProducerProperties<JmsProducerProperties>> {

    @Override
    public ProducerDestination provisionProducerDestination(String name,
                                                            ExtendedProducerProperties<JmsProducerProperties> properties) {
        // The producer properties are not consulted; the name passes through unchanged.
        return new JmsDestination(name);
    }

    @Override
    public ConsumerDestination provisionConsumerDestination(String name, String group,
                                                            ExtendedConsumerProperties<JmsConsumerProperties> properties) {
        // The group does not change the name, so every consumer group of a binding resolves to the
        // same destination.
        return new JmsDestination(name);
    }

    /**
     * A single record serves as both producer and consumer destination, because both need only the
     * name.
     */
    private record JmsDestination(String name) implements ProducerDestination, ConsumerDestination {

        @Override
        public String getName() {
            return name;
        }

        // JMS has no partitions; every partition maps to the one destination.
        @Override
        public String getNameForPartition(int partition) {
            return name;
        }
    }
}
