/*
 * Turns Spring Cloud Stream producer and consumer bindings into JMS endpoints. For a producer it
 * settles the destination name and type, resolving them through JNDI when the configured type is
 * UNKNOWN, and hands them to the outbound handler factory. For a consumer it first validates batch
 * mode, concurrency, batch size and the durable-subscription rule for queues versus topics, then
 * resolves the destination the same way. It then builds an inbound adapter that shares the
 * consumer connection factory, provider, exception reporter and reset coordinator given at
 * construction. Per-channel extended properties come from a properties object that the setter can
 * replace.
 */
package com.jalverex.spring.cloud.stream.binder.jms;

import com.jalverex.spring.cloud.stream.binder.jms.inbound.JmsInboundChannelAdapter;
import com.jalverex.spring.cloud.stream.binder.jms.outbound.JmsOutboundMessageHandlerFactory;
import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsExtendedBindingProperties;
import com.jalverex.spring.cloud.stream.binder.jms.properties.JmsProducerProperties;
import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;
import com.jalverex.spring.cloud.stream.binder.jms.util.JMSProvider;
import com.jalverex.spring.cloud.stream.binder.jms.util.SharedConnectionResetCoordinator;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.Topic;

import java.util.function.Consumer;

import javax.naming.NamingException;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.integration.core.MessageProducer;
import org.springframework.jndi.JndiLocatorDelegate;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.util.StringUtils;

public class JMSMessageChannelBinder
        extends AbstractMessageChannelBinder<ExtendedConsumerProperties<JmsConsumerProperties>,
        ExtendedProducerProperties<JmsProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<JmsConsumerProperties>,
        ExtendedProducerProperties<JmsProducerProperties>>>
        implements ExtendedPropertiesBinder<MessageChannel, JmsConsumerProperties, JmsProducerProperties> {

    /**
     * Starts as an empty default so the property getters work before the setter runs; the
     * auto-configuration replaces it right after construction.
     */
    private JmsExtendedBindingProperties extendedBindingProperties = new JmsExtendedBindingProperties();
    /**
     * Null when no JNDI context is configured; in that case lookupDestination rejects any binding
     * whose destination type is UNKNOWN.
     */
    @Nullable
    private final JndiLocatorDelegate jndiLocatorDelegate;
    /**
     * Every inbound adapter built by createConsumerEndpoint receives this same factory, so all
     * consumers share its connection.
     */
    private final ConnectionFactory connectionFactoryForConsumers;
    private final JmsOutboundMessageHandlerFactory jmsOutboundMessageHandlerFactory;
    @Nullable
    private final JMSProvider jmsProvider;
    /**
     * Null when health reporting is off; it is passed unchanged to each inbound adapter.
     */
    @Nullable
    private final Consumer<Exception> reportConnectionException;
    private final SharedConnectionResetCoordinator resetCoordinatorForConsumers;


    public JMSMessageChannelBinder(
            @Nullable JndiLocatorDelegate jndiLocatorDelegate,
            ProvisioningProvider<ExtendedConsumerProperties<JmsConsumerProperties>,
                    ExtendedProducerProperties<JmsProducerProperties>> provisioningProvider,
            ConnectionFactory connectionFactoryForConsumers,
            JmsOutboundMessageHandlerFactory jmsOutboundMessageHandlerFactory,
            @Nullable JMSProvider jmsProvider,
            @Nullable Consumer<Exception> reportConnectionException,
            SharedConnectionResetCoordinator resetCoordinatorForConsumers) {
        // Passes no header names to embed; destination provisioning goes to the given provider.
        super(null, provisioningProvider);
        this.jndiLocatorDelegate = jndiLocatorDelegate;
        this.connectionFactoryForConsumers = connectionFactoryForConsumers;
        this.jmsOutboundMessageHandlerFactory = jmsOutboundMessageHandlerFactory;
        this.jmsProvider = jmsProvider;
        this.reportConnectionException = reportConnectionException;
        this.resetCoordinatorForConsumers = resetCoordinatorForConsumers;
    }

    public void setExtendedBindingProperties(JmsExtendedBindingProperties extendedBindingProperties) {
        this.extendedBindingProperties = extendedBindingProperties;
    }

    /**
     * Resolves the real destination name and type before building the handler. For example, with
     * type UNKNOWN and binding destination jndi/orders resolving to a Queue named ORDERS.IN, the
     * handler gets ORDERS.IN and QUEUE. With type TOPIC configured, the binding destination name
     * is used as is and no lookup happens.
     */
    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination producerDestination,
                                                          ExtendedProducerProperties<JmsProducerProperties> producerProperties,
                                                          MessageChannel errorChannel) throws JMSException {
        DestinationType destinationType = producerProperties.getExtension().getDestinationType();
        DestinationType actualDestType;
        String actualDestName;
        if (destinationType == DestinationType.UNKNOWN) {
            // do the JNDI lookup and get the actual destination
            Destination actualDest = lookupDestination(producerDestination.getName());
            // Any looked-up destination that is not a Queue is treated as a topic.
            actualDestType = actualDest instanceof Queue ? DestinationType.QUEUE : DestinationType.TOPIC;

            actualDestName = actualDest instanceof Queue queue ? queue.getQueueName() :
                    ((Topic)actualDest).getTopicName();
        } else {
            actualDestType = destinationType;
            actualDestName = producerDestination.getName();
        }
        // The transacted flag and the binding name are passed through to the factory together with
        // the resolved destination.
        boolean transacted = producerProperties.getExtension().isTransacted();
        String bindingName = producerProperties.getBindingName();
        return jmsOutboundMessageHandlerFactory.build(actualDestName, actualDestType, transacted, errorChannel, bindingName);
    }

    /**
     * Validates the configuration before any lookup, so a bad setup fails at bind time and no
     * adapter is built. Destination resolution follows the same UNKNOWN, QUEUE or TOPIC split as
     * the producer side, plus the durable-subscription checks.
     */
    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination consumerDestination,
                                                     String group,
                                                     ExtendedConsumerProperties<JmsConsumerProperties> properties)
            throws JMSException {

        // Consumers in this binder work in batches, so non-batch bindings are refused outright.
        if (!properties.isBatchMode()) {
            throw new IllegalArgumentException("Invalid configuration: 'batch-mode' must be set to true.");
        }

        // Rejects zero and negative values; a concurrency of 1 is the smallest accepted.
        if (properties.getConcurrency() <= 0) {
            throw new IllegalArgumentException("Invalid configuration: 'concurrency' must be greater than 0.");
        }

        // A batch size of 0 or less is refused here, before the adapter sees it.
        if (properties.getExtension().getBatchMaxSize() <= 0) {
            throw new IllegalArgumentException("Invalid configuration: 'batch-max-size' must be greater than 0.");
        }

        JmsConsumerProperties consumerProperties = properties.getExtension();
        DestinationType destinationType = consumerProperties.getDestinationType();
        // The durable subscription name stays null for queues and is filled in only on the topic
        // branches.
        String destinationName = null, durableSubscriptionName = null;
        if (destinationType == DestinationType.UNKNOWN) {
            Destination actualDest = lookupDestination(consumerDestination.getName());

            // The requirement check runs before the name is read, so a queue binding that carries
            // a durable subscription name fails here.
            if (actualDest instanceof Queue queue) {
                checkQueueRequirements(consumerProperties);
                destinationName = queue.getQueueName();
                destinationType = DestinationType.QUEUE;
            } else if (actualDest instanceof Topic topic) {
                checkTopicRequirements(consumerProperties);
                destinationName = topic.getTopicName();
                durableSubscriptionName = consumerProperties.getDurableSubscriptionName();
                destinationType = DestinationType.TOPIC;
            }
        } else if (destinationType == DestinationType.QUEUE) {
            checkQueueRequirements(consumerProperties);
            destinationName = consumerDestination.getName();
        } else if (destinationType == DestinationType.TOPIC) {
            checkTopicRequirements(consumerProperties);
            destinationName = consumerDestination.getName();
            durableSubscriptionName = consumerProperties.getDurableSubscriptionName();
        }

        // The resolved type replaces UNKNOWN, so the adapter always receives QUEUE or TOPIC when
        // the lookup returned one of those.
        JmsInboundChannelAdapter adapter = new JmsInboundChannelAdapter(
                connectionFactoryForConsumers,
                properties,
                destinationName,
                destinationType,
                durableSubscriptionName,
                jmsProvider,
                reportConnectionException,
                resetCoordinatorForConsumers);

        // The adapter is not a container-managed bean, so the binder's bean factory is given to it
        // by hand.
        adapter.setBeanFactory(this.getBeanFactory());
        // Registers the error channel for this destination and group; the adapter sends failures
        // there instead of dropping them.
        AbstractMessageChannelBinder.ErrorInfrastructure errorInfrastructure = registerErrorInfrastructure(
                consumerDestination, group, properties);
        adapter.setErrorChannel(errorInfrastructure.getErrorChannel());
        return adapter;
    }

    /**
     * Looks up a destination by JNDI name. Both a missing JNDI setup and a failed lookup surface
     * as IllegalArgumentException, so bind-time errors share one exception type.
     */
    private Destination lookupDestination(String jndiName) {
        if (jndiLocatorDelegate == null) {
            throw new IllegalArgumentException("Invalid configuration: JNDI context (jms-binder.jndi.context) must be " +
                    "configured to use destination-type=UNKNOWN");
        }

        try {
            return jndiLocatorDelegate.lookup(jndiName, Destination.class);
        } catch (NamingException e) {
            // Keeps the NamingException as the cause so the underlying JNDI reason stays visible.
            throw new IllegalArgumentException(String.format("JNDI lookup of '%s' failed. Either the object does not " +
                    "exist, is of the wrong type, or the jndi context is not configured correctly.", jndiName), e);
        }
    }

    /**
     * hasText rejects null, empty and whitespace-only names, so a blank durable-subscription-name
     * counts as missing.
     */
    private void checkTopicRequirements(JmsConsumerProperties consumerProperties) {
        if (!StringUtils.hasText(consumerProperties.getDurableSubscriptionName())) {
            throw new IllegalArgumentException("Invalid configuration: 'durable-subscription-name' is mandatory " +
                    "when destination is a TOPIC.");
        }
    }

    /**
     * The reverse of the topic rule: any non-blank durable subscription name on a queue is
     * refused.
     */
    private void checkQueueRequirements(JmsConsumerProperties consumerProperties) {
        if (StringUtils.hasText(consumerProperties.getDurableSubscriptionName())) {
            throw new IllegalArgumentException("Invalid configuration: 'durable-subscription-name' must not be " +
                    "configured when destination is a QUEUE.");
        }
    }

    /**
     * Both getters delegate to the current extended binding properties, so they reflect whatever
     * object the setter last installed.
     */
    @Override
    public JmsConsumerProperties getExtendedConsumerProperties(String channelName) {
        return extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    @Override
    public JmsProducerProperties getExtendedProducerProperties(String channelName) {
        return extendedBindingProperties.getExtendedProducerProperties(channelName);
    }

    public String getDefaultsPrefix() {
        return extendedBindingProperties.getDefaultsPrefix();
    }

    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return extendedBindingProperties.getExtendedPropertiesEntryClass();
    }

    /**
     * Prefixes the parent identity with "jms-" to mark it as coming from this binder.
     */
    @Override
    public String getBinderIdentity() {
        return "jms-" + super.getBinderIdentity();
    }

}
