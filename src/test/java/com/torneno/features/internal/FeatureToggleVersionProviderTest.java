/*
 * Checks which version string FeatureToggleVersionProvider hands to its SemVerConverter, and that
 * it answers null instead of failing.
 */
package com.torneno.features.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.features.SemVerConverter;
import com.torneno.features.VersionInfo;

import org.junit.jupiter.api.Test;

class FeatureToggleVersionProviderTest {
  /**
   * Appends ".0-dev.0", so "19.2" becomes "19.2.0-dev.0" and the output shows which input was
   * chosen.
   */
  private static final SemVerConverter TO_DEV = version -> version + ".0-dev.0";

  private static VersionInfo versionInfo(String latestTag, String buildVersion) {
    return new VersionInfo() {
      @Override
      public String getLatestTag() {
        return latestTag;
      }

      @Override
      public String getBuildVersion() {
        return buildVersion;
      }
    };
  }

  @Test
  void prefersTheTagThenTheBuildVersion() {
    assertEquals("19.2.0-dev.0", new FeatureToggleVersionProvider(versionInfo("19.2", "19.1"), TO_DEV).getVersion());
    // An empty tag counts as absent, so the build version 19.1 is the one converted.
    assertEquals("19.1.0-dev.0", new FeatureToggleVersionProvider(versionInfo("", "19.1"), TO_DEV).getVersion());
  }

  @Test
  void answersNullWithoutAVersionOrWhenConversionFails() {
    // A null tag with an empty build version leaves nothing to convert.
    assertNull(new FeatureToggleVersionProvider(versionInfo(null, ""), TO_DEV).getVersion());
    SemVerConverter failing = version -> {
      throw new IllegalArgumentException(version);
    };
    // The converter's IllegalArgumentException is swallowed and null is returned.
    assertNull(new FeatureToggleVersionProvider(versionInfo("19.2", null), failing).getVersion());
  }
}
