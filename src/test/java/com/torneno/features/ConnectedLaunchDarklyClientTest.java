/*
 * Serves a flag file through a relay and checks what a connected client answers. Registered
 * defaults decide whenever the relay has no usable boolean. Only registered toggles appear in
 * getAllFeatureToggles.
 */
package com.torneno.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.features.internal.CompositeFeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import relay.RelayStandIn;

class ConnectedLaunchDarklyClientTest {
  @TempDir
  Path dir;

  @Test
  void streamsFlagsFromTheRelay() throws Exception {
    // Mixes a full flag definition, whose only variation is a string, with plain boolean
    // flagValues, one of which is not registered.
    Path flagFile = Files.writeString(dir.resolve("flags.json"), "{\"flags\": {\"text.flag\": {\"key\": \"text.flag\", \"version\": 1,"
        + " \"on\": true, \"variations\": [\"text\"], \"fallthrough\": {\"variation\": 0}}},"
        + " \"flagValues\": {\"on.flag\": true, \"off.flag\": false, \"unregistered.flag\": true}}");
    Path properties = Files.writeString(dir.resolve("custom.properties"), "");
    RelayStandIn relay = new RelayStandIn(0, flagFile);
    relay.start();
    // Stays null until the factory returns, so the finally block closes only a client that was
    // built but always stops the relay.
    CompositeFeatureToggleClient client = null;
    try {
      // The relay must already be started, because the URL is built from the port it reports.
      client = FeatureToggleClientFactory.getConnectedLaunchDarklyClient("http://127.0.0.1:" + relay.getPort(), "sdk-key",
          () -> "user-uuid", List.of(), properties, List.of(
              new FeatureToggleDefinition("on.flag", false),
              new FeatureToggleDefinition("off.flag", true),
              new FeatureToggleDefinition("absent.flag", true),
              new FeatureToggleDefinition("text.flag", false)));

      assertTrue(client.isFeatureEnabled("on.flag"));
      assertFalse(client.isFeatureEnabled("off.flag"));
      // absent.flag is not served, so its default true answers. text.flag holds a string, so its
      // default false answers.
      assertTrue(client.isFeatureEnabled("absent.flag"));
      assertFalse(client.isFeatureEnabled("text.flag"));
      // unregistered.flag is served but missing here, because the map holds only registered
      // definitions.
      assertEquals(Map.of("on.flag", true, "off.flag", false, "absent.flag", true, "text.flag", false), client.getAllFeatureToggles());
      assertEquals(FeatureToggleClientMode.LAUNCHDARKLY_CONNECTED, client.getMode());
    } finally {
      if (client != null) {
        client.close();
      }
      relay.stop();
    }
  }
}
