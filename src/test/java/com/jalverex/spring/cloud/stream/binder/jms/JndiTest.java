/*
 * Checks the binder's JNDI use: credentials on the looked-up connection factory, resolving
 * bindings whose destination type is UNKNOWN through names declared under jms-binder.jndi.context,
 * and the error texts when a lookup cannot succeed. The test sends to and reads from the broker
 * directly with JMS to prove where the binder consumed and published.
 */
package com.jalverex.spring.cloud.stream.binder.jms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.junit.jupiter.api.Test;
import org.springframework.jms.connection.UserCredentialsConnectionFactoryAdapter;

class JndiTest extends BinderTestSupport {

    /**
     * Prefixes for the binder-specific consumer properties of record-in-0 and producer properties
     * of record-out-0.
     */
    private static final String CONSUMER = "spring.cloud.stream.jms.bindings.record-in-0.consumer.";
    private static final String PRODUCER = "spring.cloud.stream.jms.bindings.record-out-0.producer.";
    /**
     * Maps JNDI names to broker queues and topics and sets both bindings to UNKNOWN, so their
     * destinations must be looked up by name; each case adds its own destinations with with.
     */
    private static final String[] JNDI_DESTINATIONS = {"jms-binder.jndi.context.queue.jndiIn=in",
            "jms-binder.jndi.context.queue.jndiOut=out", "jms-binder.jndi.context.topic.jndiNews=news.jndi",
            "jms-binder.jndi.context.topic.jndiAlerts=alerts.jndi", CONSUMER + "destination-type=UNKNOWN",
            PRODUCER + "destination-type=UNKNOWN"};

    @Test
    void wrapsTheLookedUpConnectionFactoryWithTheConfiguredCredentials() {
        // Setting a user and a password must make the binder's connection factory a
        // UserCredentialsConnectionFactoryAdapter.
        assertThat(binderConnectionFactory(start("jms-binder.jndi.connection-factory.user=app",
                "jms-binder.jndi.connection-factory.password=secret")))
                .isInstanceOf(UserCredentialsConnectionFactoryAdapter.class);
    }

    @Test
    void resolvesUnknownDestinationsThroughJndi() throws Exception {
        startRecord(with(JNDI_DESTINATIONS, "spring.cloud.stream.bindings.record-in-0.destination=jndiIn",
                "spring.cloud.stream.bindings.record-out-0.destination=jndiAlerts"));
        // The subscriber is created and the connection started before the send, because a
        // non-durable topic subscriber only sees messages published after it exists.
        try (Connection connection = JMS.getConnectionFactory().createConnection()) {
            Session session = connection.createSession();
            MessageConsumer subscriber = session.createConsumer(session.createTopic("alerts.jndi"));
            connection.start();
            JMS.convertAndSend("in", "queue to topic");
            assertThat(((TextMessage) subscriber.receive(10_000)).getText()).isEqualTo("queue to topic");
        }

        // Second context with the direction reversed: input from the topic behind jndiNews with a
        // durable subscription name, output to the queue behind jndiOut.
        startRecord(with(JNDI_DESTINATIONS, "spring.cloud.stream.bindings.record-in-0.destination=jndiNews",
                CONSUMER + "durable-subscription-name=jndi-reader",
                "spring.cloud.stream.bindings.record-out-0.destination=jndiOut"));
        // Publishes straight to the topic news.jndi; the binder must relay it to the queue out.
        JMS.send(ActiveMQDestination.createTopic("news.jndi"), session -> session.createTextMessage("topic to queue"));
        assertThat(((TextMessage) receive("out")).getText()).isEqualTo("topic to queue");
    }

    @Test
    void failsClearlyWhenJndiCannotResolve() {
        // With WITHOUT_JNDI and the TIBCOEMS connector there is no JNDI context, so an UNKNOWN
        // consumer destination has nowhere to be looked up.
        assertThatThrownBy(() -> startRecord(with(WITHOUT_JNDI, "spring.cloud.stream.binding-retry-interval=0",
                CONSUMER + "destination-type=UNKNOWN", "solace.connector-id=TIBCOEMS",
                "jms-binder.tibcoems.server-url=" + URL)))
                .hasStackTraceContaining("JNDI context (jms-binder.jndi.context) must be configured to use "
                        + "destination-type=UNKNOWN");
        // Here the producer destination out has no JNDI entry, so its lookup fails by name.
        assertThatThrownBy(() -> startRecord("spring.cloud.stream.binding-retry-interval=0",
                PRODUCER + "destination-type=UNKNOWN"))
                .hasStackTraceContaining("JNDI lookup of 'out' failed");
        // A connection factory name that cannot be looked up must fail the whole start, not only a
        // binding.
        assertThatThrownBy(() -> start("jms-binder.jndi.connection-factory.name=NoSuchFactory"))
                .hasStackTraceContaining("The connection factory lookup for 'NoSuchFactory' failed");
    }
}
