/*
 * Checks SetFeatureToggleReaction against a real custom properties client. It covers the
 * reaction's key, the rejection of a wrongly typed value before anything is written, and a valid
 * activation that writes and runs the notifier exactly once. It also checks that the reaction is
 * enabled only when both admin checks pass.
 */
package com.torneno.features;

import static com.torneno.features.CustomPropertiesClientTest.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.internal.CustomPropertiesFeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.sail.AdminFeatureToggleFunctionUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetFeatureToggleReactionTest {
  @TempDir
  Path dir;

  @Test
  void activationSetsTheToggleAndNotifiesOnce() throws Exception {
    Path properties = Files.writeString(dir.resolve("custom.properties"), "appian.feature.flip=false\n");
    CustomPropertiesFeatureToggleClient client = FeatureToggleClientFactory.getCustomPropertiesClient(properties,
        List.of(new FeatureToggleDefinition("flip", false)));
    AtomicInteger notified = new AtomicInteger();
    AdminFeatureToggleFunctionUtils admin = new AdminFeatureToggleFunctionUtils(() -> true, () -> true);
    SetFeatureToggleReaction reaction = new SetFeatureToggleReaction(admin,
        new CompositeFeatureToggleSetter(client, null, properties), notified::incrementAndGet);
    try {
      assertEquals("set_feature_toggle", reaction.getKey());
      // The second argument must be a boolean Value, so the string "true" is refused.
      assertThrows(IllegalArgumentException.class,
          () -> reaction.activate(new Value[]{Type.STRING.valueOf("flip"), Type.STRING.valueOf("true")}));
      // The rejected call left both the file and the notifier untouched, so the value is checked
      // before anything is written.
      assertEquals(List.of("appian.feature.flip=false"), Files.readAllLines(properties));
      assertEquals(0, notified.get());

      // The notifier count is checked right away. The client's value is polled instead, because it
      // changes only when the properties file is reloaded.
      reaction.activate(new Value[]{Type.STRING.valueOf("flip"), Value.TRUE});

      assertEquals(1, notified.get());
      assertTrue(eventually(() -> client.isFeatureEnabled("flip")));
    } finally {
      client.close();
    }
  }

  @Test
  void isEnabledNeedsBothAdminChecks() {
    // isEnabled never writes, so a setter that does nothing is enough.
    FeatureToggleSetter unused = (featureId, featureValue) -> { };
    assertTrue(new SetFeatureToggleReaction(new AdminFeatureToggleFunctionUtils(() -> true, () -> true), unused, () -> { }).isEnabled());
    // Either check returning false disables the reaction.
    assertFalse(new SetFeatureToggleReaction(new AdminFeatureToggleFunctionUtils(() -> true, () -> false), unused, () -> { }).isEnabled());
    assertFalse(new SetFeatureToggleReaction(new AdminFeatureToggleFunctionUtils(() -> false, () -> true), unused, () -> { }).isEnabled());
  }
}
