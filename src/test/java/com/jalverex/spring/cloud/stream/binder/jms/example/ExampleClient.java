/*
 * Sends numbered text messages to example.in from a single session through JmsTemplate.execute,
 * then drains example.out and prints each message.
 */
package com.jalverex.spring.cloud.stream.binder.jms.example;

import jakarta.jms.MessageProducer;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

/**
 * Feeds the running example: puts N text messages (default 5) on example.in in one go, then prints
 * what arrives on example.out.
 */
public class ExampleClient {

    public static void main(String[] args) {
        // The first argument, if given, sets the count; one that is not a number throws
        // NumberFormatException.
        int count = args.length > 0 ? Integer.parseInt(args[0]) : 5;
        JmsTemplate jms = new JmsTemplate(new ActiveMQConnectionFactory("tcp://localhost:61616"));
        jms.execute(session -> {
            MessageProducer producer = session.createProducer(session.createQueue("example.in"));
            for (int i = 1; i <= count; i++) {
                producer.send(session.createTextMessage("message " + i));
            }
            return null;
        });
        // The receive timeout is set only after sending; the loop ends at the first receive that
        // waits 5 seconds without a message and returns null.
        jms.setReceiveTimeout(5000);
        for (Object received = jms.receiveAndConvert("example.out"); received != null;
                received = jms.receiveAndConvert("example.out")) {
            System.out.println(received);
        }
    }
}
