package com.jalverex.spring.cloud.stream.binder.jms.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;

/**
 * The binder's health, shown by Spring Cloud Stream under binders; holds the connection's
 * indicator once the binder has been created, and stops it when the binder's context closes.
 */
public class JmsCompositeHealthContributor implements CompositeHealthContributor, DisposableBean {

    private static final String CONNECTION = "connection";

    private final Map<String, HealthContributor> components = new ConcurrentHashMap<>();

    public void addConnectionComponent(JmsHealthIndicator jmsHealthIndicator) {
        components.put(CONNECTION, jmsHealthIndicator);
    }

    @Override
    public void destroy() {
        if (components.get(CONNECTION) instanceof JmsHealthIndicator jmsHealthIndicator) {
            jmsHealthIndicator.shutdown();
        }
    }

    @Override
    public @Nullable HealthContributor getContributor(String name) {
        return components.get(name);
    }

    @Override
    public Stream<Entry> stream() {
        return components.entrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getValue()));
    }
}
