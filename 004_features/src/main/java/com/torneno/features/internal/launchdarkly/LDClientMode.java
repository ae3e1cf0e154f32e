/*
 * Supplies a LaunchDarkly client together with the mode and display name that describe it.
 */
package com.torneno.features.internal.launchdarkly;

import com.torneno.features.FeatureToggleClientMode;
import com.launchdarkly.sdk.server.LDClient;

public interface LDClientMode {
    FeatureToggleClientMode getClientMode();

    LDClient getLDClient();

    String getClientModeName();
}
