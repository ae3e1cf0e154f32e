/*
 * Expression function isKubernetesSite, which takes no arguments and reports a flag fixed at
 * construction as an expression boolean. Only callers who pass the full admin-function check see
 * the flag; everyone else gets null.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsKubernetesSiteFunction extends Function {
  public static final String FN_NAME = "isKubernetesSite";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils;
  private final boolean isKubernetesSite;

  public IsKubernetesSiteFunction(AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils, boolean isKubernetesSite) {
    this.adminFeatureToggleFunctionUtils = adminFeatureToggleFunctionUtils;
    this.isKubernetesSite = isKubernetesSite;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) throws ScriptException {
    ParameterCountException.check(args, 0, 0);

    // Checked on every call, and the admin suppliers are read again each time.
    if (!adminFeatureToggleFunctionUtils.areAdminFeatureToggleFunctionsEnabled()) {
      return Type.NULL.valueOf(null);
    }
    return isKubernetesSite ? Value.TRUE : Value.FALSE;
  }
}
