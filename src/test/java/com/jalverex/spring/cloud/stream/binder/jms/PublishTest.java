/*
 * Exercises the producer side of the binder: acknowledgment callbacks on success and on failure,
 * synchronous and asynchronous publishing, keeping message kinds and properties, per-entry
 * destination and delivery overrides read from the message, and refusing messages without batch
 * headers. Most tests run the record binding against the embedded broker. One test builds a
 * JmsOutboundMessageHandler by hand on a deep-stubbed ConnectionFactory mock, so that an
 * asynchronous send failure can be forced. Per-message targets are set through the to helper as
 * JMS string properties.
 */
package com.jalverex.spring.cloud.stream.binder.jms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.jms.headers.JmsBinderHeaders;
import com.jalverex.spring.cloud.stream.binder.jms.outbound.JmsOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.jms.outbound.JmsOutboundMessageHandlerFactory;
import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;
import com.jalverex.spring.cloud.stream.binder.jms.util.SharedConnectionResetCoordinator;

import jakarta.jms.BytesMessage;
import jakarta.jms.CompletionListener;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;

class PublishTest extends BinderTestSupport {

    /**
     * Property names the binder reads to pick an entry's target destination and its destination
     * type.
     */
    private static final String TARGET = "scst_targetDestination";
    private static final String TARGET_TYPE = "solace_connector_scst_targetDestinationType";

    private final PublishAcknowledgmentCallback acknowledgment = mock(PublishAcknowledgmentCallback.class);

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void resolvesThePublishAcknowledgmentCallback(boolean async) throws Exception {
        // The mock goes on the shared callback field before start, so its calls can be verified
        // below.
        callback = acknowledgment;
        // Runs once with synchronous and once with asynchronous publishing.
        startRecord("test.publish-async=" + async);
        JMS.convertAndSend("in", "a");
        receive("out");
        verify(acknowledgment, timeout(5000)).onPublishSuccess();

        // channel is not a valid destination type, so publishing this entry must fail with an
        // error naming the type header.
        JMS.convertAndSend("in", "bad", to("other", "channel"));
        verify(acknowledgment, timeout(5000).atLeastOnce()).onPublishFailure(argThat(e ->
                e.getMessage().contains("Incorrect value specified for header '" + TARGET_TYPE + "'")));
        // A plain verify means exactly one success overall, so the bad message must not also count
        // as a success.
        verify(acknowledgment).onPublishSuccess();
    }

    @Test
    void resolvesTheCallbackWithFailureWhenAnAsynchronousSendFails() throws Exception {
        // Deep stubs mock the whole chain from factory to connection to session to producer; the
        // producer is taken from that chain so its asynchronous send can be stubbed.
        ConnectionFactory connectionFactory = mock(ConnectionFactory.class, RETURNS_DEEP_STUBS);
        MessageProducer producer = connectionFactory.createConnection()
                .createSession(false, Session.CLIENT_ACKNOWLEDGE).createProducer(null);
        JMSException refused = new JMSException("refused");
        // The six-argument send with a CompletionListener is answered by calling onException with
        // the sent message (argument 1) and the refused exception, as a failed asynchronous send
        // would report it.
        doAnswer(call -> {
            call.<CompletionListener>getArgument(5).onException(call.getArgument(1), refused);
            return null;
        }).when(producer).send(any(), any(), anyInt(), anyInt(), anyLong(), any(CompletionListener.class));
        // Only the connection factory and the reset coordinator are passed; the handler targets
        // the QUEUE out.
        JmsOutboundMessageHandler handler = new JmsOutboundMessageHandlerFactory(connectionFactory, null, null,
                new SharedConnectionResetCoordinator(new SingleConnectionFactory(connectionFactory)))
                .build("out", DestinationType.QUEUE, false, null, "out");
        handler.setPublishAsync(true);
        handler.start();

        // A two-entry batch with one empty header map per entry carries the mock callback in its
        // header. No timeout is needed below, because the mocked send calls the listener inside
        // the send call itself. The callback must get exactly one onPublishFailure with that
        // exception and no success.
        handler.handleMessage(MessageBuilder.withPayload(List.of("x", "y"))
                .setHeader("scst_batchHeaders", List.of(Map.of(), Map.of()))
                .setHeader("solace_connector_scst_publishAcknowledgmentCallback", acknowledgment)
                .build());
        verify(acknowledgment).onPublishFailure(refused);
        verify(acknowledgment, never()).onPublishSuccess();
    }

    @Test
    void keepsPayloadKindsAndPropertiesBothWays() throws Exception {
        startRecord();
        // Four kinds go in, in this order: text with a string property, bytes, map, and a message
        // with no body. They must come out of the queue out in the same order.
        JMS.send("in", session -> {
            TextMessage message = session.createTextMessage("text");
            message.setStringProperty("origin", "test");
            return message;
        });
        JMS.send("in", session -> {
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(new byte[] {1, 2});
            return message;
        });
        JMS.send("in", session -> {
            MapMessage message = session.createMapMessage();
            message.setInt("n", 7);
            return message;
        });
        JMS.send("in", Session::createMessage);

        TextMessage text = (TextMessage) receive("out");
        assertThat(text.getText()).isEqualTo("text");
        assertThat(text.getStringProperty("origin")).isEqualTo("test");
        assertThat(((BytesMessage) receive("out")).getBody(byte[].class)).containsExactly(1, 2);
        assertThat(((MapMessage) receive("out")).getInt("n")).isEqualTo(7);
        Message empty = receive("out");
        // The body-less message must not come back as one of the typed kinds.
        assertThat(empty).isNotInstanceOfAny(TextMessage.class, BytesMessage.class, MapMessage.class);

        // Gathers the per-entry header maps from every batch received; only the body-less entry is
        // flagged with NULL_PAYLOAD true, and the other three yield null.
        List<Map<String, Object>> headers = BATCHES.stream()
                .flatMap(batch -> ((List<Map<String, Object>>) batch.getHeaders().get("scst_batchHeaders")).stream())
                .toList();
        assertThat(headers).extracting(entry -> entry.get(JmsBinderHeaders.NULL_PAYLOAD))
                .containsExactly(null, null, null, true);
    }

    @Test
    void publishesEachEntryWithItsOwnHeaders() throws Exception {
        startRecord();
        try (Connection connection = JMS.getConnectionFactory().createConnection()) {
            Session session = connection.createSession();
            MessageConsumer subscriber = session.createConsumer(session.createTopic("alerts"));
            connection.start();

            // The jms_priority and jms_timeToLive properties on the incoming message must become
            // the priority and expiration of the outgoing JMS message.
            JMS.convertAndSend("in", "to queue", message -> {
                message.setIntProperty("jms_priority", 7);
                message.setLongProperty("jms_timeToLive", 60_000);
                return to("other", "queue").postProcessMessage(message);
            });
            Message queued = receive("other");
            assertThat(queued.getJMSPriority()).isEqualTo(7);
            // A positive expiration shows that a time to live was applied, since JMS uses 0 for a
            // message that never expires.
            assertThat(queued.getJMSExpiration()).isPositive();

            // The padded type " topic " must still be accepted as a topic.
            JMS.convertAndSend("in", "to topic", to("alerts", " topic "));
            assertThat(((TextMessage) subscriber.receive(10_000)).getText()).isEqualTo("to topic");
        }
    }

    @Test
    void refusesAMessageWithoutBatchHeaders() {
        // With dropBatchHeaders set, publishing must be refused with the error checked below.
        dropBatchHeaders = true;
        BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        // Failures reach errorChannel wrapped; the cause of each error payload is collected.
        startRecord().getBean("errorChannel", SubscribableChannel.class)
                .subscribe(error -> errors.add(((Throwable) error.getPayload()).getCause()));
        JMS.convertAndSend("in", "lonely");
        await().until(() -> errors.stream().anyMatch(e -> e.getMessage().contains("This JMS Binder version only "
                + "supports batched messages at the producer binding")));
    }

    /**
     * The returned post processor sets the target destination and its type as string properties;
     * it is used on its own or at the end of another post processor.
     */
    private static MessagePostProcessor to(String destination, String type) {
        return message -> {
            message.setStringProperty(TARGET, destination);
            message.setStringProperty(TARGET_TYPE, type);
            return message;
        };
    }
}
