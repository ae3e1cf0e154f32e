// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A node of a parsed expression.
 */
public abstract class Tree {
  public abstract Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException;

  public abstract Tree withCastType(Type castType);
}
