package com.torneno.features.internal;

/**
 * Result of one evaluation: the value and whether an error occurred.
 */
public class ToggleResult {
    private final boolean isFeatureEnabled;
    private final boolean didErrorOccur;

    public ToggleResult(boolean isFeatureEnabled, boolean didErrorOccur) {
        this.isFeatureEnabled = isFeatureEnabled;
        this.didErrorOccur = didErrorOccur;
    }

    public boolean isFeatureEnabled() {
        return isFeatureEnabled;
    }

    public boolean didErrorOccur() {
        return didErrorOccur;
    }
}
