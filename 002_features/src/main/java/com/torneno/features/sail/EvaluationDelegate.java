/*
 * A deferred evaluation that yields a Value and may throw ScriptException.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public interface EvaluationDelegate {
  Value eval() throws ScriptException;
}
