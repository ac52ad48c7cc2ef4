/*
 * Binds spring.cloud.stream.jms and tells Spring Cloud Stream where the shared defaults live and
 * which class represents each binding entry.
 */
package com.jalverex.spring.cloud.stream.binder.jms.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

/**
 * Per-binding settings under spring.cloud.stream.jms.bindings; Spring Cloud Stream fills a
 * binding's unset values from spring.cloud.stream.jms.default.
 */
@ConfigurationProperties("spring.cloud.stream.jms")
public class JmsExtendedBindingProperties
        extends AbstractExtendedBindingProperties<JmsConsumerProperties, JmsProducerProperties, JmsBindingProperties> {

    /**
     * Must equal the class prefix plus ".default"; otherwise shared defaults would not be merged
     * into the bindings.
     */
    private static final String DEFAULTS_PREFIX = "spring.cloud.stream.jms.default";

    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        // Spring Cloud Stream instantiates this class for each entry under bindings.
        return JmsBindingProperties.class;
    }
}
