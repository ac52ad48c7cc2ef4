/*
 * Runs the example end to end: five numbered texts go onto example.in, and each must come out of
 * example.out uppercased and in the same order. Health must then report UP with the provider
 * ActiveMQ.
 */
package com.jalverex.spring.cloud.stream.binder.jms.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.spring.cloud.stream.binder.jms.BinderTestSupport;

import jakarta.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.springframework.boot.health.contributor.Status;
import org.springframework.context.ConfigurableApplicationContext;

class ExampleApplicationTest extends BinderTestSupport {

    @Test
    void bridgesTheInputQueueToTheOutputQueueThroughTheFunction() throws Exception {
        ConfigurableApplicationContext context = start();
        for (int i = 1; i <= 5; i++) {
            JMS.convertAndSend("example.in", "message " + i);
        }
        for (int i = 1; i <= 5; i++) {
            assertThat(((TextMessage) receive("example.out")).getText()).isEqualTo("MESSAGE " + i);
        }
        // Health is checked after traffic has flowed, so the connection has already been used.
        assertThat(connectionHealth(context).getStatus()).isEqualTo(Status.UP);
        assertThat(connectionHealth(context).getDetails()).containsEntry("provider", "ActiveMQ");
    }
}
