/*
 * Expression function getFeatureToggleClientMode, which takes no arguments and returns the
 * toString of the client's mode as a string value, or null for callers who are not admins.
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
import com.torneno.features.FeatureToggleClient;

public class GetFeatureToggleClientModeFunction extends Function {
  public static final String FN_NAME = "getFeatureToggleClientMode";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils;
  private final FeatureToggleClient featureToggleClient;

  public GetFeatureToggleClientModeFunction(
      AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils,
      FeatureToggleClient featureToggleClient) {
    this.adminFeatureToggleFunctionUtils = adminFeatureToggleFunctionUtils;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    ParameterCountException.check(args, 0, 0);

    // Only the admin supplier is checked here, which is a looser gate than the other admin
    // functions use, since they also require the second supplier. Non-admins get null.
    if (adminFeatureToggleFunctionUtils.isUserAdmin()) {
      return Type.STRING.valueOf(featureToggleClient.getMode().toString());
    }

    return Type.NULL.valueOf(null);
  }
}
