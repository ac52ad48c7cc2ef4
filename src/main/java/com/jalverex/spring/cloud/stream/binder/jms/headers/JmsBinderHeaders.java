package com.jalverex.spring.cloud.stream.binder.jms.headers;

/** Class containing those headers that can be used to interact with Solace */
public class JmsBinderHeaders {
    private static final String PREFIX = "jms_scst_";

    /**
     * Resolves to "jms_scst_nullPayload"; changing PREFIX renames every header built from it.
     */
    public static final String NULL_PAYLOAD = PREFIX + "nullPayload";
}
