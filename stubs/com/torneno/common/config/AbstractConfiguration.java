// Stand-in for the expression-engine host's configuration base class, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.common.config;

import java.util.ResourceBundle;

/**
 * Settings read from a resource bundle on the class path.
 */
public abstract class AbstractConfiguration {
  private final ResourceBundle bundle;

  /**
   * @param resourceBundle base name of the bundle, e.g. "resources.appian.features"
   * @param hostOption a host setting that the stand-in does not use
   */
  protected AbstractConfiguration(String resourceBundle, boolean hostOption) {
    this.bundle = ResourceBundle.getBundle(resourceBundle);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return bundle.containsKey(key) ? Boolean.parseBoolean(bundle.getString(key).trim()) : defaultValue;
  }
}
