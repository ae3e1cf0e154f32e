// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * A function that the host registers and calls with evaluated arguments.
 */
public abstract class Function {
  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;

  protected void check(Value[] args, int min, int max) {
    ParameterCountException.check(args, min, max);
  }

  /**
   * Names the parameters for keyword calls, which the stand-in does not parse.
   */
  protected void setKeywords(String[] keywords) {
  }
}
