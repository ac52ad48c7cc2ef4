package com.jalverex.spring.cloud.stream.binder.jms.config;

import com.jalverex.spring.cloud.stream.binder.jms.util.JmsCompositeHealthContributor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.autoconfigure.contributor.ConditionalOnEnabledHealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Same conditions as Spring Cloud Stream's binders health: without this bean the binder creates no
 * health indicator and reports no connection failures.
 */
@Configuration
@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
@ConditionalOnEnabledHealthIndicator("binders")
public class JmsBinderHealthConfiguration {

    @Bean
    public JmsCompositeHealthContributor jmsBinderHealthContributor() {
        return new JmsCompositeHealthContributor();
    }
}
