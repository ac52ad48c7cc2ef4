/*
 * Drives the binder's connection health against the shared embedded broker by stopping and
 * restarting it while a context runs, then polling either the health status code or the live
 * threads with Awaitility. Each test restarts the broker in a finally block, so later tests find
 * it running even when an await times out.
 */
package com.jalverex.spring.cloud.stream.binder.jms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.time.Duration;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class HealthTest extends BinderTestSupport {

    private static final Duration MINUTE = Duration.ofMinutes(1);

    @Test
    void reportsReconnectingThenDownWhileTheBrokerIsAwayAndUpOnceItIsBack() throws Exception {
        // The short check interval and the attempt limit let the status move from RECONNECTING to
        // DOWN inside the one-minute waits.
        ConfigurableApplicationContext context = start("jms-binder.health-check.interval=500",
                "jms-binder.health-check.reconnect-attempts-until-down=3");
        assertThat(status(context)).isEqualTo("UP");
        BROKER.stop();
        try {
            // A connection attempt to the stopped broker takes seconds of its own.
            await().atMost(MINUTE).until(() -> status(context).equals("RECONNECTING"));
            // DOWN is only awaited after RECONNECTING has been seen, so the test also checks the
            // order of the two states.
            await().atMost(MINUTE).until(() -> status(context).equals("DOWN"));
        } finally {
            BROKER.start();
        }
        // After the restart the same context must report UP again within a minute, without being
        // restarted.
        await().atMost(MINUTE).until(() -> status(context).equals("UP"));
    }

    @Test
    void endsItsMonitoringThreadWhenTheApplicationClosesWhileTheBrokerIsAway() throws Exception {
        ConfigurableApplicationContext context = start("jms-binder.health-check.interval=500");
        BROKER.stop();
        try {
            // Waiting for at least one such thread shows that the reconnection task really started
            // before the context is closed.
            await().atMost(MINUTE).until(() -> monitoringThreads() > 0);
            context.close();
            // The count covers the whole JVM, so a thread left behind by any other context would
            // also keep this wait from passing.
            await().atMost(MINUTE).until(() -> monitoringThreads() == 0);
        } finally {
            BROKER.start();
        }
    }

    @Test
    void consumersAndProducersCarryOnAfterABrokerRestart() throws Exception {
        start();
        JMS.convertAndSend("example.in", "before");
        assertThat(((TextMessage) receive("example.out")).getText()).isEqualTo("BEFORE");
        BROKER.stop();
        // The broker goes away and comes back while the context keeps running, so the binding's
        // consumer and producer must reconnect on their own.
        BROKER.start();
        JMS.convertAndSend("example.in", "after");
        // The receive is repeated until it yields a non-null message or a minute passes.
        Message after = await().atMost(MINUTE).until(() -> JMS.receive("example.out"),
                Objects::nonNull);
        assertThat(((TextMessage) after).getText()).isEqualTo("AFTER");
    }

    /**
     * Matches threads by the exact name jms-reconnection-task.
     */
    private static long monitoringThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("jms-reconnection-task")).count();
    }

    private static String status(ConfigurableApplicationContext context) {
        return connectionHealth(context).getStatus().getCode();
    }
}
