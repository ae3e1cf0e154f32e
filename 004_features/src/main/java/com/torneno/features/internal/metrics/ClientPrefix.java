/*
 * Prefixes that name the client type in feature toggle metric names. FeatureToggleMetrics joins
 * them with underscores, for example appian.eng.feature.toggles_composite.client_isFeatureEnabled.
 */
package com.torneno.features.internal.metrics;

/**
 * Enumeration of prefixes to be included in feature toggle metric names
 */
public enum ClientPrefix {
    LAUNCHDARKLY_CONNECTED_CLIENT_PREFIX("launchdarkly.connected.client"),
    LAUNCHDARKLY_DISCONNECTED_CLIENT_PREFIX("launchdarkly.disconnected.client"),
    COMPOSITE_CLIENT_PREFIX("composite.client"),
    CUSTOM_PROPERTIES_CLIENT_PREFIX("customproperties.client"),
    TEST_CLIENT_PREFIX("test");

    private final String prefix;

    ClientPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
