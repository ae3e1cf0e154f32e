/*
 * Holds one key and value pair used to target toggles. Each supported string or primitive is
 * converted into an LDValue at construction, so consumers read a single value type; key and value
 * are then fixed, and only the private flag can change, through the chaining setter.
 */
package com.torneno.features;

import com.launchdarkly.sdk.LDValue;

/**
 * Allows targeting of feature toggles to specific nodes or groups of nodes
 */
public class TargetingAttribute {
  private final String key;
  private final LDValue value;
  /**
   * Starts true, so an attribute is private unless setPrivate(false) is called.
   */
  private boolean isPrivate = true;

  public TargetingAttribute(String key, String value) {
    this.key = key;
    this.value = LDValue.of(value);
  }

  public TargetingAttribute(String key, int value) {
    this.key = key;
    this.value = LDValue.of(value);
  }

  public TargetingAttribute(String key, long value) {
    this.key = key;
    this.value = LDValue.of(value);
  }

  public TargetingAttribute(String key, float value) {
    this.key = key;
    this.value = LDValue.of(value);
  }

  public TargetingAttribute(String key, double value) {
    this.key = key;
    this.value = LDValue.of(value);
  }

  public TargetingAttribute(String key, boolean value) {
    this.key = key;
    this.value = LDValue.of(value);
  }

  public String getKey() {
    return key;
  }

  public LDValue getValue() {
    return value;
  }

  public boolean isPrivate() {
    return isPrivate;
  }

  @Override
  public String toString() {
    return String.format("\"%s\"=%s", key, value);
  }

  /**
   * Returns this so the flag can be set inline, e.g. new TargetingAttribute("node",
   * 3).setPrivate(false).
   */
  public TargetingAttribute setPrivate(boolean isPrivate) {
    this.isPrivate = isPrivate;
    return this;
  }
}
