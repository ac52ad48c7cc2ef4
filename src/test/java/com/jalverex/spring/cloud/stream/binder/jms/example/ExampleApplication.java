package com.jalverex.spring.cloud.stream.binder.jms.example;

import java.util.List;
import java.util.function.Function;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * The host's part: an embedded Artemis broker on localhost and a batch function bridging the queue
 * example.in to the queue example.out through the jms binder (see application.yml).
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws Exception {
        startBroker(61616);
        SpringApplication.run(ExampleApplication.class, args);
    }

    public static EmbeddedActiveMQ startBroker(int port) throws Exception {
        return new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
                .setPersistenceEnabled(false)
                .setSecurityEnabled(false)
                .addAcceptorConfiguration("tcp", "tcp://localhost:" + port)).start();
    }

    /**
     * The binder hands in a batch: a List payload and, in scst_batchHeaders, one header map per entry.
     */
    @Bean
    public Function<Message<List<String>>, Message<List<String>>> uppercase() {
        return batch -> {
            LOGGER.info("Received a batch of {}", batch.getPayload().size());
            return MessageBuilder.withPayload(batch.getPayload().stream().map(String::toUpperCase).toList())
                    .copyHeaders(batch.getHeaders())
                    .build();
        };
    }
}
