// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr;

import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

/**
 * The context an expression is evaluated in.
 */
public abstract class AppianScriptContext {
  private final ExpressionEnvironment expressionEnvironment;

  protected AppianScriptContext(ExpressionEnvironment expressionEnvironment) {
    this.expressionEnvironment = expressionEnvironment;
  }

  public ExpressionEnvironment getExpressionEnvironment() {
    return expressionEnvironment;
  }

  public abstract AppianScriptContextTop getAppianTopParent();
}
