/*
 * Validates a feature toggle id and pairs it with a default boolean value. The constructor checks
 * the id before storing either field and throws IllegalStateException for null, empty,
 * over-256-character or badly formed ids, or for "new".
 */
package com.torneno.features.internal;

import java.util.regex.Pattern;

/**
 * This class is to make sure that we follow a specific format for
 * defining feature toggles.
 */
public final class FeatureToggleDefinition {
    private final String featureId;
    private final boolean defaultValue;
    /**
     * Anchored at both ends, so every character must be a word character, dot or hyphen:
     * "beta.checkout-v2" passes, "beta checkout" fails.
     */
    private static final Pattern featureIdPattern = Pattern.compile("^[\\w.-]+$");

    public FeatureToggleDefinition(String featureId, boolean defaultValue) {
        this.validateFeatureId(featureId);
        this.featureId = featureId;
        this.defaultValue = defaultValue;
    }

    public String getFeatureId() {
        return featureId;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    private void validateFeatureId(String featureId) {
        // Null is checked first so the later length and regex calls never see null.
        if (featureId == null || "".equals(featureId)) {
            throw new IllegalStateException("Feature id cannot be empty or null");
        } else if (featureId.length() > 256) {
            throw new IllegalStateException(String.format("Feature id %s cannot have length >256 characters", featureId));
        }
        if (!featureIdPattern.matcher(featureId).find()) {
            throw new IllegalStateException(String.format("Feature id %s has invalid characters, must contain only letters, numbers, `.`, `-`, " + "or `_`", featureId));
        } else if (featureId.equals("new")) {
            throw new IllegalStateException("Feature id cannot be keyword `new`");
        }
    }
}
