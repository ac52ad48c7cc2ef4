package com.jalverex.spring.cloud.stream.binder.jms.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;

/**
 * The binder's health, shown by Spring Cloud Stream under binders; holds the connection's
 * indicator once the binder has been created.
 */
public class JmsCompositeHealthContributor implements CompositeHealthContributor {

    private static final String CONNECTION = "connection";

    private final Map<String, HealthContributor> components = new ConcurrentHashMap<>();

    public void addConnectionComponent(JmsHealthIndicator jmsHealthIndicator) {
        components.put(CONNECTION, jmsHealthIndicator);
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
