package com.jalverex.spring.cloud.stream.binder.jms.util;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import org.springframework.jms.support.converter.SimpleMessageConverter;

/**
 * Text to String, bytes to byte[], map to Map and object to Serializable, both ways. A received
 * message without a body becomes an empty byte[]; CustomJmsHeaderMapper flags it with
 * JmsBinderHeaders.NULL_PAYLOAD.
 */
public class CustomMessageConverter extends SimpleMessageConverter {

    @Override
    public Object fromMessage(Message message) throws JMSException {
        return hasNoBody(message) ? new byte[0] : super.fromMessage(message);
    }

    /**
     * JMS answers true for any type when a message has no body, and no body is assignable to Void.
     */
    static boolean hasNoBody(Message message) throws JMSException {
        return message.isBodyAssignableTo(Void.class);
    }
}
