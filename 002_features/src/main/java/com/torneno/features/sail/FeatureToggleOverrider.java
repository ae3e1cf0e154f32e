/*
 * Contract for running an EvaluationDelegate with a map of feature names to boolean override
 * values; the implementation shown here always throws.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public interface FeatureToggleOverrider {

  Value evalWithFeatureOverrides(Map<String, Boolean> featureOverrides, EvaluationDelegate evaluation) throws ScriptException;
}
