/*
 * Checks the NOP client, which answers only registered defaults, and the id rules
 * FeatureToggleDefinition enforces when it is built.
 */
package com.torneno.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.internal.NoOpFeatureToggleClient;
import com.torneno.features.internal.NoSuchFeatureToggleException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DefaultOnlyClientTest {

  @Test
  void registeredTogglesAnswerTheirDefaults() {
    NoOpFeatureToggleClient client = FeatureToggleClientFactory.getNoOpClient(List.of(
        new FeatureToggleDefinition("on.toggle", true), new FeatureToggleDefinition("off-toggle_2", false)));

    assertTrue(client.isFeatureEnabled("on.toggle"));
    assertFalse(client.isFeatureEnabled("off-toggle_2"));
    assertEquals(Map.of("on.toggle", true, "off-toggle_2", false), client.getAllFeatureToggles());
    assertEquals(FeatureToggleClientMode.NOP, client.getMode());
    // An unregistered id throws instead of answering false, and the message quotes the id.
    NoSuchFeatureToggleException e = assertThrows(NoSuchFeatureToggleException.class, () -> client.isFeatureEnabled("unknown"));
    assertTrue(e.getMessage().contains("'unknown'"));
  }

  @Test
  void definitionRefusesMalformedIds() {
    // Refused ids are the empty string, 257 characters, one containing a space, and the word new.
    // Dots, hyphens, underscores and digits pass, as the ids above show.
    for (String id : new String[]{"", "x".repeat(257), "a b", "new"}) {
      assertThrows(IllegalStateException.class, () -> new FeatureToggleDefinition(id, true), id);
    }
    // 256 characters is the longest id accepted.
    assertEquals("x".repeat(256), new FeatureToggleDefinition("x".repeat(256), true).getFeatureId());
  }
}
