/*
 * Checks where CompositeFeatureToggleSetter writes a new toggle value, and how
 * FeatureToggleSetterUtils.withRetryLogic stops. With a flag file, the setter replaces the flag's
 * full definition under "flags" with a plain value under "flagValues". Without one, it appends a
 * prefixed line to the custom properties file. The retry test drives Guava's Stopwatch from a
 * Ticker of its own, so the retry window passes without real waiting.
 */
package com.torneno.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.features.internal.CompositeFeatureToggleClient;
import com.torneno.features.internal.CustomPropertiesFeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompositeFeatureToggleSetterTest {
  @TempDir
  Path dir;

  @Test
  void disconnectedModeMovesTheFlagToFlagValues() throws Exception {
    // The flag is on but falls through to variation 0, which is false, so it starts disabled.
    Path flagFile = Files.writeString(dir.resolve("flags.json"), "{\"flags\": {\"switch.flag\": {\"key\": \"switch.flag\","
        + " \"version\": 1, \"on\": true, \"variations\": [false, true], \"fallthrough\": {\"variation\": 0}}}}");
    Path properties = Files.writeString(dir.resolve("custom.properties"), "");
    CompositeFeatureToggleClient client = FeatureToggleClientFactory.getDisconnectedLaunchDarklyClient(List.of(flagFile),
        () -> "user-uuid", List.of(), properties, List.of(new FeatureToggleDefinition("switch.flag", false)));
    try {
      assertFalse(client.isFeatureEnabled("switch.flag"));

      // Passing the flag file's path selects the flag-file write. The client sees the change at
      // once, since the last assertion does not poll.
      new CompositeFeatureToggleSetter(client, flagFile.toString(), properties).setFeatureToggle("switch.flag", true);

      Map<String, Map<String, Object>> written = new LaunchDarklyFile(flagFile.toString()).load();
      assertEquals(Map.of(), written.get("flags"));
      assertEquals(Map.of("switch.flag", true), written.get("flagValues"));
      assertTrue(client.isFeatureEnabled("switch.flag"));
    } finally {
      client.close();
    }
  }

  @Test
  void customPropertiesModeWritesTheNamespacedProperty() throws Exception {
    Path properties = Files.writeString(dir.resolve("custom.properties"), "appian.feature.other=true\n");
    CustomPropertiesFeatureToggleClient client = FeatureToggleClientFactory.getCustomPropertiesClient(properties, List.of());
    try {
      // A null flag file leaves only the properties file to write. The bare id "written" gains the
      // appian.feature. prefix.
      new CompositeFeatureToggleSetter(client, null, properties).setFeatureToggle("written", true);

      // The existing line stays first and the new one is appended after it.
      assertEquals(List.of("appian.feature.other=true", "appian.feature.written=true"), Files.readAllLines(properties));
    } finally {
      client.close();
    }
  }

  @Test
  void retryGivesUpAfterItsWindowWithTheLastFailure() {
    Ticker threeSecondsPerRead = new Ticker() {
      private long nanos;

      @Override
      public long read() {
        // Each read returns three seconds more than the last, so every elapsed check sees time
        // jump without any sleeping.
        return nanos += TimeUnit.SECONDS.toNanos(3);
      }
    };
    AtomicInteger attempts = new AtomicInteger();

    RuntimeException thrown = assertThrows(RuntimeException.class, () -> FeatureToggleSetterUtils.withRetryLogic(() -> {
      throw new IllegalStateException("attempt " + attempts.incrementAndGet());
    }, () -> Stopwatch.createStarted(threeSecondsPerRead)));

    // Two attempts run before the window is over. The thrown RuntimeException wraps the second
    // attempt's exception, not the first.
    assertEquals(2, attempts.get());
    assertEquals("attempt 2", thrown.getCause().getMessage());
  }
}
