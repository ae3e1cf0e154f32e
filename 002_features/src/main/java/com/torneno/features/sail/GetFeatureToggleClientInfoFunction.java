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
import com.torneno.features.FeatureToggleClient;

/**
 * Expression function getFeatureToggleClientInfo, which takes no arguments and returns the
 * client's toString text as a string value. Callers who do not pass both admin checks get null
 * instead.
 */
public class GetFeatureToggleClientInfoFunction extends Function {
  public static final String FN_NAME = "getFeatureToggleClientInfo";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils;
  private final FeatureToggleClient featureToggleClient;

  public GetFeatureToggleClientInfoFunction(
      AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils,
      FeatureToggleClient featureToggleClient) {
    this.adminFeatureToggleFunctionUtils = adminFeatureToggleFunctionUtils;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) throws ScriptException {
    ParameterCountException.check(args, 0, 0);

    // Gated on the full admin-function check (admin plus the second supplier), unlike
    // getFeatureToggleClientMode, which needs only the admin check.
    if (adminFeatureToggleFunctionUtils.areAdminFeatureToggleFunctionsEnabled()) {
      return Type.STRING.valueOf(featureToggleClient.toString());
    }

    // Callers who fail the check get a null value rather than an error.
    return Type.NULL.valueOf(null);
  }
}
