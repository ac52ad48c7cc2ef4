package com.jalverex.spring.cloud.stream.binder.jms.util;

import com.jalverex.spring.cloud.stream.binder.jms.headers.JmsBinderHeaders;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.jms.DefaultJmsHeaderMapper;
import org.springframework.messaging.MessageHeaders;

/**
 * Maps the JMS standard headers and every user property to message headers on receive, and the
 * message headers back to JMS headers and properties on publish. Headers starting with jms_ are
 * not written as properties.
 */
public class CustomJmsHeaderMapper extends DefaultJmsHeaderMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomJmsHeaderMapper.class);

    private final @Nullable JMSProvider jmsProvider;

    /**
     * For receiving, where the provider makes no difference.
     */
    public CustomJmsHeaderMapper() {
        this(null);
    }

    public CustomJmsHeaderMapper(@Nullable JMSProvider jmsProvider) {
        // By default only contentType is mapped inbound; every property is wanted.
        super("*");
        this.jmsProvider = jmsProvider;
    }

    @Override
    public Map<String, Object> toHeaders(Message jmsMessage) {
        Map<String, Object> headers = super.toHeaders(jmsMessage);
        try {
            if (CustomMessageConverter.hasNoBody(jmsMessage)) {
                headers.put(JmsBinderHeaders.NULL_PAYLOAD, true);
            }
        } catch (JMSException e) {
            LOGGER.warn("Could not tell whether the JMS message has a body", e);
        }
        return headers;
    }

    @Override
    public void fromHeaders(MessageHeaders headers, Message jmsMessage) {
        if (jmsProvider == null) {
            super.fromHeaders(headers, jmsMessage);
            return;
        }
        // The named providers only take the JMS property types; byte[] values, which Spring
        // Integration would map, are refused by them and left out here.
        Map<String, Object> mappable = new HashMap<>(headers);
        mappable.values().removeIf(byte[].class::isInstance);
        super.fromHeaders(new MessageHeaders(mappable), jmsMessage);
    }
}
