/*
 * Checks the client built from a local LaunchDarkly flag file. Values come from the file's
 * flagValues. A missing flag falls back to its default and is counted in a Micrometer counter. A
 * kill switch property hands evaluation to the custom properties file. Each evaluation finishes
 * one tracing span.
 */
package com.torneno.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.features.internal.CompositeFeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisconnectedLaunchDarklyClientTest {
  /**
   * on.flag's default false is overridden by the file's true. text.flag's default true answers for
   * its string value. absent.flag is not in the file at all.
   */
  static final List<FeatureToggleDefinition> TOGGLES = List.of(
      new FeatureToggleDefinition("on.flag", false),
      new FeatureToggleDefinition("text.flag", true),
      new FeatureToggleDefinition("absent.flag", true));

  @TempDir
  Path dir;

  CompositeFeatureToggleClient client(String properties) throws IOException {
    // Both files live under the per-test temporary directory, so each test gets fresh copies.
    Path flagFile = Files.writeString(dir.resolve("flags.json"), "{\"flagValues\": {\"on.flag\": true, \"text.flag\": \"text\"}}");
    Path customProperties = Files.writeString(dir.resolve("custom.properties"), properties);
    return FeatureToggleClientFactory.getDisconnectedLaunchDarklyClient(
        List.of(flagFile), () -> "user-uuid", List.of(), customProperties, TOGGLES);
  }

  @Test
  void answersFromTheFlagFileAndCountsMissingFlags() throws IOException {
    // Micrometer's global registry records nothing until a concrete registry is added to it.
    Metrics.globalRegistry.add(new SimpleMeterRegistry());
    CompositeFeatureToggleClient client = client("");
    try {
      // Other tests may already have counted on the shared global registry, so the check compares
      // against this starting value.
      double notFound = flagNotFoundCount();

      assertTrue(client.isFeatureEnabled("on.flag"));
      assertTrue(client.isFeatureEnabled("absent.flag"));
      // Only absent.flag is missing and on.flag is found, so the two evaluations add exactly one.
      assertEquals(notFound + 1, flagNotFoundCount());
      assertEquals(FeatureToggleClientMode.LAUNCHDARKLY_DISCONNECTED, client.getMode());
    } finally {
      client.close();
    }
  }

  private static double flagNotFoundCount() {
    return Metrics.globalRegistry.counter("appian.eng.feature.toggles_launchdarkly.disconnected.client_error.count",
        "errorKind", "FLAG_NOT_FOUND").count();
  }

  @Test
  void killSwitchHandsOverToCustomProperties() throws IOException {
    CompositeFeatureToggleClient client = client(
        "appian.feature.feature-toggle-service.killswitch=true\nappian.feature.on.flag=false\n");
    try {
      assertFalse(client.isFeatureEnabled("on.flag"));
      assertEquals(FeatureToggleClientMode.CUSTOM_PROPERTIES, client.getMode());
    } finally {
      client.close();
    }
  }

  @Test
  void finishesASpanForEachEvaluationAndMarksAWrongTypeFlagAsAnError() throws IOException {
    MockTracer tracer = new MockTracer();
    CompositeFeatureToggleClient client = client("");
    try {
      client.setTracer(tracer);

      assertTrue(client.isFeatureEnabled("on.flag"));
      assertTrue(client.isFeatureEnabled("text.flag"));
    } finally {
      client.close();
    }
    // Spans are read after close: one per evaluation, in call order.
    assertEquals(2, tracer.finishedSpans().size());
    assertEquals(true, tracer.finishedSpans().get(0).tags().get("featureEnabled"));
    MockSpan span = tracer.finishedSpans().get(1);
    // text.flag's value is a string, so its span is marked as an error of kind WRONG_TYPE. The
    // call still returns the default true.
    assertEquals(true, span.tags().get("error"));
    assertEquals("WRONG_TYPE", span.tags().get("ldErrorKind"));
    assertEquals("text.flag", span.tags().get("featureId"));
  }
}
