/*
 * Routes each toggle update to one of two file-based setters, choosing at call time from the mode
 * the client reports. The public constructor builds both setters from a JSON file path and a
 * properties path, while the package-private one accepts them ready-made. The mode is read on
 * every call, so if the client changes mode between calls, later updates go to the other setter.
 */
package com.torneno.features;

import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Path;

/**
 * Delegates to the appropriate setter depending on the feature toggle client mode
 */
public class CompositeFeatureToggleSetter implements FeatureToggleSetter {
    private final FeatureToggleClient featureToggleClient;
    private final DisconnectedModeFeatureToggleSetter disconnectedModeSetter;
    private final CustomPropertiesFeatureToggleSetter customPropertiesSetter;

    /**
     * Both delegates are built eagerly, so a missing custom properties file throws
     * IllegalStateException here even if the client never enters that mode.
     */
    public CompositeFeatureToggleSetter(FeatureToggleClient featureToggleClient, String launchDarklyFilePath, Path customPropertiesPath) {
        this(featureToggleClient,
            new DisconnectedModeFeatureToggleSetter(featureToggleClient, launchDarklyFilePath),
            new CustomPropertiesFeatureToggleSetter(customPropertiesPath));
    }

    @VisibleForTesting
    CompositeFeatureToggleSetter(
            FeatureToggleClient featureToggleClient,
            DisconnectedModeFeatureToggleSetter disconnectedModeSetter,
            CustomPropertiesFeatureToggleSetter customPropertiesSetter) {
        this.featureToggleClient = featureToggleClient;
        this.disconnectedModeSetter = disconnectedModeSetter;
        this.customPropertiesSetter = customPropertiesSetter;
    }

    @Override
    public void setFeatureToggle(String featureId, boolean featureValue) {
        // Any mode other than the two handled makes the call a no-op: nothing is written and no
        // exception is raised.
        FeatureToggleClientMode clientMode = featureToggleClient.getMode();
        if (clientMode == FeatureToggleClientMode.LAUNCHDARKLY_DISCONNECTED) {
            disconnectedModeSetter.setFeatureToggle(featureId, featureValue);
        } else if (clientMode == FeatureToggleClientMode.CUSTOM_PROPERTIES) {
            customPropertiesSetter.setFeatureToggle(featureId, featureValue);
        }
    }
}
