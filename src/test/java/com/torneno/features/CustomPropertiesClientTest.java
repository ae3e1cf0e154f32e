/*
 * Checks the custom properties client: which keys it reads, how it falls back to registered
 * defaults, that it follows edits to the file, and that it refuses a file that does not exist.
 */
package com.torneno.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.features.internal.CustomPropertiesFeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomPropertiesClientTest {
  @TempDir
  Path dir;

  /**
   * Polls for up to ten seconds: the properties file is reloaded on a timer.
   */
  static boolean eventually(BooleanSupplier condition) throws InterruptedException {
    // The condition is tested before each sleep, so a condition that already holds returns at
    // once. It returns false instead of throwing, leaving the caller to assert.
    for (int i = 0; i < 100; i++) {
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  @Test
  void readsTogglesFromThePropertiesFileAndFollowsEdits() throws Exception {
    Path properties = Files.writeString(dir.resolve("custom.properties"),
        "appian.feature.bare=true\nconf.suite.namespaced=true\nappian.feature.notBoolean=maybe\n");
    CustomPropertiesFeatureToggleClient client = FeatureToggleClientFactory.getCustomPropertiesClient(properties, List.of(
        new FeatureToggleDefinition("bare", false),
        new FeatureToggleDefinition("conf.suite.namespaced", false),
        new FeatureToggleDefinition("notBoolean", true),
        new FeatureToggleDefinition("missing", true)));
    try {
      // bare is found under appian.feature.bare, while conf.suite.namespaced is found under its
      // own name with no prefix.
      assertTrue(client.isFeatureEnabled("bare"));
      assertTrue(client.isFeatureEnabled("conf.suite.namespaced"));
      // "maybe" is not a boolean, so the default true answers. missing has no property and also
      // gets its default.
      assertTrue(client.isFeatureEnabled("notBoolean"));
      assertTrue(client.isFeatureEnabled("missing"));
      assertEquals(FeatureToggleClientMode.CUSTOM_PROPERTIES, client.getMode());

      // The whole file is replaced, so after the next reload bare reads false.
      Files.writeString(properties, "appian.feature.bare=false\n");
      assertTrue(eventually(() -> !client.isFeatureEnabled("bare")));
      assertFalse(client.getAllFeatureToggles().get("bare"));
    } finally {
      client.close();
    }
  }

  @Test
  void refusesAMissingFile() {
    // The factory throws at construction instead of starting with no properties.
    assertThrows(IllegalStateException.class,
        () -> FeatureToggleClientFactory.getCustomPropertiesClient(dir.resolve("absent.properties"), List.of()));
  }
}
