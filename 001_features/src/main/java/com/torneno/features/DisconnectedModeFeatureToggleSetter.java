package com.torneno.features;

import com.torneno.features.internal.DisconnectedModeChangeVerifier;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Updates the LaunchDarkly JSON file when in "disconnected from LD" mode and ensures the change was
 * received by the feature toggle client
 */
class DisconnectedModeFeatureToggleSetter implements FeatureToggleSetter {
    private static final int WAITING_TIMEOUT_SECONDS = 15;

    private final DisconnectedModeChangeVerifier disconnectedModeChangeVerifier;
    private final LaunchDarklyFile launchDarklyFile;

    public DisconnectedModeFeatureToggleSetter(FeatureToggleClient featureToggleClient, String launchDarklyFilePath) {
        this(new DisconnectedModeChangeVerifier(featureToggleClient), new LaunchDarklyFile(launchDarklyFilePath));
    }

    @VisibleForTesting
    DisconnectedModeFeatureToggleSetter(DisconnectedModeChangeVerifier disconnectedModeChangeVerifier, LaunchDarklyFile launchDarklyFile) {
        this.disconnectedModeChangeVerifier = disconnectedModeChangeVerifier;
        this.launchDarklyFile = launchDarklyFile;
    }

    @Override
    public void setFeatureToggle(String featureId, boolean featureValue) {
        // Each attempt rewrites the file and then waits up to 15 seconds for the client to see the
        // change. A single slow attempt can therefore run well past the 5 second retry window
        // before that window is checked.
        FeatureToggleSetterUtils.withRetryLogic(() -> {
            setFeatureInJsonFile(featureId, featureValue);
            try {
                disconnectedModeChangeVerifier.waitForChange(featureId, featureValue, WAITING_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                return null;
            } catch (Exception e) {
                // Any verifier failure, including a timeout, is rethrown so the retry loop tries
                // again.
                throw new IllegalStateException(String.format("Error while waiting for change: %s", e.getMessage()), e);
            }
        });
    }

    /**
     * Synchronized so concurrent calls on this instance cannot interleave the load and write and
     * lose each other's updates.
     */
    private synchronized void setFeatureInJsonFile(String featureId, Boolean featureValue) {
        Map<String, Map<String, Object>> jsonObject = launchDarklyFile.load();
        // Gson returns null for an empty file, so an empty file is treated as an empty JSON
        // object.
        if (jsonObject == null) {
            jsonObject = new HashMap<>();
        }

        /*
         * The flag is removed from the "flags" object so that it is only defined in the "flagValues" object,
         * which is the one that gets updated.
         */
        Map<String, Object> flags = jsonObject.get("flags");
        // A missing "flagValues" section is created so the new value always has somewhere to be
        // stored.
        Map<String, Object> flagValues = jsonObject.computeIfAbsent("flagValues", k -> new HashMap<>());
        if (flags != null) {
            flags.remove(featureId);
        }

        flagValues.put(featureId, featureValue);
        launchDarklyFile.write(jsonObject);
    }
}
