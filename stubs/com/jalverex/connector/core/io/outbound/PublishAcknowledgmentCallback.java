package com.jalverex.connector.core.io.outbound;

/**
 * Stand-in for the connector framework's callback that the hosting connector hands in under the
 * header solace_connector_scst_publishAcknowledgmentCallback. Only the members the binder calls;
 * the host's own class replaces it at run time.
 */
public interface PublishAcknowledgmentCallback {

    void onPublishSuccess();

    void onPublishFailure(Exception cause);
}
