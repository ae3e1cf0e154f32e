// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.portable.environment;

import java.util.Map;

/**
 * What the host knows about where an expression runs.
 */
public class ExpressionEnvironment {
  private final Map<String, Boolean> launchDarklyFeatureToggles;

  /**
   * @param launchDarklyFeatureToggles offline toggle values, or null when the host set none
   */
  public ExpressionEnvironment(Map<String, Boolean> launchDarklyFeatureToggles) {
    this.launchDarklyFeatureToggles = launchDarklyFeatureToggles;
  }

  public Map<String, Boolean> getLaunchDarklyFeatureToggles() {
    return launchDarklyFeatureToggles;
  }
}
