/*
 * Overrider for contexts where toggle overrides are not allowed. Every call throws
 * IllegalStateException before the delegate runs, so both the override map and the evaluation are
 * ignored.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class IllegalFeatureToggleOverrider implements FeatureToggleOverrider {

  @Override
  public Value evalWithFeatureOverrides(Map<String, Boolean> featureOverrides, EvaluationDelegate evaluation)
      throws ScriptException {
    throw new IllegalStateException("Overriding feature toggles is only allowed inside the local webapp. " +
        "If you're writing a test, make sure to include MutableFeatureToggleClientSpringConfig");
  }
}
