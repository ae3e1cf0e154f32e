// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr;

import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

import java.util.Map;
import java.util.function.Supplier;

/**
 * The outermost context of an evaluation.
 */
public class AppianScriptContextTop extends AppianScriptContext {
  public AppianScriptContextTop(ExpressionEnvironment expressionEnvironment) {
    super(expressionEnvironment);
  }

  @Override
  public AppianScriptContextTop getAppianTopParent() {
    return this;
  }

  /**
   * Answers from the toggle map that the supplier gives; a name missing from it is off.
   */
  public boolean isFeatureEnabled(String feature, Supplier<Map<String, Boolean>> featureToggles) {
    return Boolean.TRUE.equals(featureToggles.get().get(feature));
  }
}
