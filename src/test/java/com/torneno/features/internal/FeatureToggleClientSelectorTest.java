/*
 * Checks how the selector picks a mode from two booleans, a flag file path and a relay URL.
 */
package com.torneno.features.internal;

import static com.torneno.features.FeatureToggleClientMode.CUSTOM_PROPERTIES;
import static com.torneno.features.FeatureToggleClientMode.LAUNCHDARKLY_CONNECTED;
import static com.torneno.features.FeatureToggleClientMode.LAUNCHDARKLY_DISCONNECTED;
import static com.torneno.features.FeatureToggleClientMode.NOP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FeatureToggleClientSelectorTest {
  private final FeatureToggleClientSelector selector = new FeatureToggleClientSelector();

  @Test
  void choosesTheModeFromTheEnvironment() {
    // A false first argument gives NOP whatever else is set. A false second argument gives
    // CUSTOM_PROPERTIES.
    assertEquals(NOP, selector.getFeatureToggleClientMode(false, true, "flags.json", "http://relay"));
    assertEquals(CUSTOM_PROPERTIES, selector.getFeatureToggleClientMode(true, false, "flags.json", "http://relay"));
    // With both true, a non-empty flag file wins over the relay URL. An empty flag file leaves the
    // relay to decide, and with neither usable the mode falls back to CUSTOM_PROPERTIES.
    assertEquals(LAUNCHDARKLY_DISCONNECTED, selector.getFeatureToggleClientMode(true, true, "flags.json", "http://relay"));
    assertEquals(LAUNCHDARKLY_CONNECTED, selector.getFeatureToggleClientMode(true, true, "", "http://relay"));
    assertEquals(CUSTOM_PROPERTIES, selector.getFeatureToggleClientMode(true, true, null, ""));
  }
}
