/*
 * Base class for the binder's integration tests. A static block starts one embedded broker once
 * per JVM, and every test shares it together with a JmsTemplate that sends and receives outside
 * the application. Static fields carry state between each test and TestFunction, which runs inside
 * the started applications. That state, and the queues in, out and other, are reset before each
 * test. Every context a test starts is closed after it.
 */
package com.jalverex.spring.cloud.stream.binder.jms;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.jms.example.ExampleApplication;
import com.jalverex.spring.cloud.stream.binder.jms.outbound.JmsOutboundMessageHandler;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.activemq.artemis.core.server.Queue;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.health.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.health.actuate.endpoint.IndicatedHealthDescriptor;
import org.springframework.cloud.stream.config.ProducerMessageHandlerCustomizer;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs the example application, with the test function below, against one embedded broker.
 */
public abstract class BinderTestSupport {

    /**
     * Must match the port passed to startBroker below.
     */
    protected static final String URL = "tcp://localhost:61616";
    /** Leaves out the example's settings, and with them JNDI. */
    protected static final String[] WITHOUT_JNDI = {"spring.config.name=none",
            "management.endpoint.health.show-details=always"};
    /**
     * Assigned once in the static block; all subclasses share this broker.
     */
    protected static final EmbeddedActiveMQ BROKER;
    /**
     * Talks to the broker directly, independent of the application under test, to seed input and
     * read output.
     */
    protected static final JmsTemplate JMS = new JmsTemplate(new ActiveMQConnectionFactory(URL));

    /** Every batch the test function received. */
    protected static final BlockingQueue<org.springframework.messaging.Message<List<Object>>> BATCHES =
            new LinkedBlockingQueue<>();
    /** Batches the test function still fails before it passes one on. */
    protected static final AtomicInteger FAILURES = new AtomicInteger();
    /**
     * Put on every outgoing message by TestFunction; null unless a test sets it.
     */
    protected static @Nullable PublishAcknowledgmentCallback callback;
    /**
     * Written on the test thread and read on the binder's consumer thread.
     */
    protected static volatile boolean dropBatchHeaders;

    private final List<ConfigurableApplicationContext> contexts = new ArrayList<>();

    static {
        // A failed start becomes ExceptionInInitializerError, so class loading fails and no test
        // runs.
        try {
            BROKER = ExampleApplication.startBroker(61616);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Every receive waits up to 10 seconds before returning null.
        JMS.setReceiveTimeout(10_000);
    }

    @BeforeEach
    void reset() throws Exception {
        // Clears messages left by earlier tests; locateQueue returns null for a queue that was
        // never created, so those are skipped.
        for (String queue : List.of("in", "out", "other")) {
            Queue leftOver = BROKER.getActiveMQServer().locateQueue(queue);
            if (leftOver != null) {
                leftOver.deleteAllReferences();
            }
        }
        BATCHES.clear();
        FAILURES.set(0);
        callback = null;
        dropBatchHeaders = false;
    }

    @AfterEach
    void stopApplications() {
        contexts.forEach(ConfigurableApplicationContext::close);
    }

    /** Starts the application with name=value properties; a later value of a name wins. */
    protected ConfigurableApplicationContext start(String... properties) {
        // Keying by name makes the last value win while keeping the first position. Example: a=1,
        // b=2, a=3 gives --a=3 and then --b=2. Each property must contain '='; otherwise
        // substring(0, -1) throws.
        Map<String, String> args = new LinkedHashMap<>();
        for (String property : properties) {
            args.put(property.substring(0, property.indexOf('=')), "--" + property);
        }
        // TestFunction is added as a source next to the example application, and no web server is
        // started.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class,
                TestFunction.class).web(WebApplicationType.NONE).run(args.values().toArray(String[]::new));
        contexts.add(context);
        return context;
    }

    /** Starts the test function between the queues in and out, with payloads as the binder gives them. */
    protected ConfigurableApplicationContext startRecord(String... properties) {
        // These defaults come first, so any caller property with the same name replaces them under
        // start's last-wins rule.
        List<String> all = new ArrayList<>(List.of("spring.cloud.function.definition=record",
                "spring.cloud.stream.bindings.record-in-0.destination=in",
                "spring.cloud.stream.bindings.record-in-0.consumer.batch-mode=true",
                "spring.cloud.stream.bindings.record-in-0.consumer.use-native-decoding=true",
                "spring.cloud.stream.bindings.record-out-0.destination=out",
                "spring.cloud.stream.bindings.record-out-0.producer.use-native-encoding=true"));
        all.addAll(List.of(properties));
        return start(all.toArray(String[]::new));
    }

    /**
     * Concatenates the arrays in order, so with({"a"}, "b", "c") gives {"a", "b", "c"}.
     */
    protected static String[] with(String[] common, String... more) {
        String[] all = Arrays.copyOf(common, common.length + more.length);
        System.arraycopy(more, 0, all, common.length, more.length);
        return all;
    }

    /** The connection factory that the jms binder was built on. */
    protected static ConnectionFactory binderConnectionFactory(ConfigurableApplicationContext context) {
        // A null name selects the default binder. The private field must hold a
        // SingleConnectionFactory, or the cast fails.
        Object binder = context.getBean(BinderFactory.class).getBinder(null, MessageChannel.class);
        return ((SingleConnectionFactory) ReflectionTestUtils.getField(binder, "connectionFactoryForConsumers"))
                .getTargetConnectionFactory();
    }

    /**
     * Resolves the connection entry under the jms binder's contributor; the cast fails if that
     * path names a composite instead.
     */
    protected static IndicatedHealthDescriptor connectionHealth(ConfigurableApplicationContext context) {
        return (IndicatedHealthDescriptor) context.getBean(HealthEndpoint.class)
                .healthForPath("binders", "jms", "connection");
    }

    /**
     * Turns the template's null on timeout into a test failure that names the queue.
     */
    protected static Message receive(String queue) {
        Message message = JMS.receive(queue);
        if (message == null) {
            throw new AssertionError("Nothing arrived on " + queue);
        }
        return message;
    }

    @Configuration
    static class TestFunction {
        @Bean
        public Function<org.springframework.messaging.Message<List<Object>>,
                org.springframework.messaging.Message<List<Object>>> record() {
            // Each batch is recorded before any failure, so BATCHES also holds the failed
            // attempts.
            return batch -> {
                BATCHES.add(batch);
                // With FAILURES set to 1, the first call sees 1 and throws, leaving 0; the next
                // call sees 0 and passes, leaving -1.
                if (FAILURES.getAndDecrement() > 0) {
                    throw new IllegalStateException("failing as asked");
                }
                // When the callback is null, the header is left off. When dropBatchHeaders is
                // false, the header named none is removed, and since no such header exists,
                // nothing changes.
                return MessageBuilder.fromMessage(batch)
                        .setHeader("solace_connector_scst_publishAcknowledgmentCallback", callback)
                        .removeHeader(dropBatchHeaders ? "scst_batchHeaders" : "none")
                        .build();
            };
        }

        /**
         * Registered only when test.publish-async is set to a value other than false; it switches
         * every outbound handler to asynchronous publishing.
         */
        @Bean
        @ConditionalOnProperty("test.publish-async")
        public ProducerMessageHandlerCustomizer<JmsOutboundMessageHandler> publishAsync() {
            return (handler, destination) -> handler.setPublishAsync(true);
        }
    }
}
