package com.torneno.features;

/**
 * Enables updating feature flags in low level ways depending on the feature toggle client mode
 */
public interface FeatureToggleSetter {
    /**
     * Implementations may block and retry, and throw when the value cannot be applied.
     */
    void setFeatureToggle(String featureId, boolean featureValue);
}
