/*
 * Chooses a feature toggle client mode from startup settings. Outside the application server the
 * mode is NOP, and with the service disabled it is CUSTOM_PROPERTIES. Otherwise a non-empty
 * toggles file path wins over a non-empty proxy URL, and with neither set it falls back to
 * CUSTOM_PROPERTIES.
 */
package com.torneno.features.internal;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.features.FeatureToggleClientMode;

public class FeatureToggleClientSelector {

  public FeatureToggleClientMode getFeatureToggleClientMode(boolean withinApplicationServer,
      boolean isFeatureToggleServiceEnabled, String launchDarklyTogglesFilePath,
      String launchDarklyProxyUrl) {
    if (!withinApplicationServer) {
      return FeatureToggleClientMode.NOP;
    }

    if (!isFeatureToggleServiceEnabled) {
      return FeatureToggleClientMode.CUSTOM_PROPERTIES;
    } else if (!Strings.isNullOrEmpty(launchDarklyTogglesFilePath)) {
      return FeatureToggleClientMode.LAUNCHDARKLY_DISCONNECTED;
    } else if (!Strings.isNullOrEmpty(launchDarklyProxyUrl)) {
      return FeatureToggleClientMode.LAUNCHDARKLY_CONNECTED;
    }

    return FeatureToggleClientMode.CUSTOM_PROPERTIES;
  }
}
