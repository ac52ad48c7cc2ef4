/*
 * Integration tests for the consumer binding. They cover batching under the shared default size,
 * concurrent receivers, redelivery after the function fails with and without transactions, durable
 * topic subscriptions across a restart, and the messages shown when a consumer configuration is
 * refused.
 */
package com.jalverex.spring.cloud.stream.binder.jms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import jakarta.jms.TextMessage;

import java.util.List;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.messaging.Message;

class ConsumerBindingTest extends BinderTestSupport {

    /**
     * Prefix for the JMS-specific consumer settings of the record-in-0 binding.
     */
    private static final String BINDING = "spring.cloud.stream.jms.bindings.record-in-0.consumer.";

    @Test
    void consumesAQueueInBatchesWithConcurrentReceivers() throws Exception {
        // Messages are queued before the application starts, so the first batch can fill to its
        // maximum.
        for (int i = 0; i < 4; i++) {
            JMS.convertAndSend("in", "m" + i);
        }
        // The binding sets no batch-max-size, so the default applies; the last batch is partial.
        ConfigurableApplicationContext context = startRecord("spring.cloud.stream.jms.default.consumer.batch-max-size=3");
        for (int i = 0; i < 4; i++) {
            assertThat(((TextMessage) receive("out")).getText()).isEqualTo("m" + i);
        }
        // Four messages with a maximum of 3 give the batches m0, m1, m2 and then m3.
        assertThat(BATCHES).extracting(Message::getPayload).containsExactly(List.of("m0", "m1", "m2"), List.of("m3"));
        context.close();

        startRecord("spring.cloud.stream.bindings.record-in-0.consumer.concurrency=3");
        // Receivers start asynchronously, so the test waits until the broker counts all three.
        await().until(() -> BROKER.getActiveMQServer().locateQueue("in").getConsumerCount() == 3);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void redeliversTheBatchWhenTheFunctionFails(boolean transacted) throws Exception {
        // The first batch fails once. Both messages come back and are seen twice in BATCHES, but
        // each reaches out only once, because the failed call returned nothing.
        FAILURES.set(1);
        JMS.convertAndSend("in", "a");
        JMS.convertAndSend("in", "b");
        startRecord(BINDING + "transacted=" + transacted,
                "spring.cloud.stream.jms.bindings.record-out-0.producer.transacted=" + transacted);
        assertThat(((TextMessage) receive("out")).getText()).isEqualTo("a");
        assertThat(((TextMessage) receive("out")).getText()).isEqualTo("b");
        assertThat(BATCHES).extracting(Message::getPayload).containsExactly(List.of("a", "b"), List.of("a", "b"));
    }

    @Test
    void receivesTopicMessagesPublishedWhileStopped() throws Exception {
        // The durable name must match the queue name the test waits for below.
        String[] topic = {"spring.cloud.stream.bindings.record-in-0.destination=news",
                BINDING + "destination-type=TOPIC", BINDING + "durable-subscription-name=reader"};
        ConfigurableApplicationContext first = startRecord(topic);
        // The receiver subscribes on its own thread, after the application has started.
        await().until(() -> BROKER.getActiveMQServer().locateQueue("reader") != null);
        first.close();
        // Published while no application runs; only the durable subscription keeps it until the
        // restart.
        JMS.send(ActiveMQDestination.createTopic("news"), session -> session.createTextMessage("while away"));
        startRecord(topic);
        assertThat(((TextMessage) receive("out")).getText()).isEqualTo("while away");
    }

    @Test
    void refusesInvalidConsumerConfiguration() {
        assertRefused("'batch-mode' must be set to true",
                "spring.cloud.stream.bindings.record-in-0.consumer.batch-mode=false");
        assertRefused("'concurrency' must be greater than 0",
                "spring.cloud.stream.bindings.record-in-0.consumer.concurrency=0");
        assertRefused("'batch-max-size' must be greater than 0", BINDING + "batch-max-size=0");
        assertRefused("'durable-subscription-name' is mandatory", BINDING + "destination-type=TOPIC");
        assertRefused("'durable-subscription-name' must not be", BINDING + "durable-subscription-name=reader");
    }

    private void assertRefused(String message, String property) {
        // A zero retry interval makes a binding failure stop the start instead of being retried,
        // so startRecord throws.
        assertThatThrownBy(() -> startRecord(property, "spring.cloud.stream.binding-retry-interval=0"))
                .hasStackTraceContaining(message);
    }
}
