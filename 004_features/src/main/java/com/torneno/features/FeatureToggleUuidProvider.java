package com.torneno.features;

/**
 * Supplies the uuid of the user that toggles are evaluated for; handed in by the library's caller.
 */
public interface FeatureToggleUuidProvider {
  /**
   * Single method, so a lambda such as () -> "user-uuid" suffices.
   */
  String getCurrentUserUuid();
}
