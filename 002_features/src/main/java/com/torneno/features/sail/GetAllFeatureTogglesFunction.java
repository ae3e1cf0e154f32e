/*
 * Expression function getAllFeatureToggles, which takes no arguments and returns every toggle from
 * the client as a map of name to boolean value. When the admin toggle functions are disabled, it
 * returns null without calling the client.
 */
package com.torneno.features.sail;

import com.torneno.core.data.ImmutableDictionary;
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

import java.util.Map;

public class GetAllFeatureTogglesFunction extends Function {
  public static final String FN_NAME = "getAllFeatureToggles";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final FeatureToggleClient featureToggleClient;
  private final AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils;

  public GetAllFeatureTogglesFunction(AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils, FeatureToggleClient featureToggleClient) {
    this.adminFeatureToggleFunctionUtils = adminFeatureToggleFunctionUtils;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) throws ScriptException {
    // Any argument count other than zero throws.
    ParameterCountException.check(args, 0, 0);

    if (!adminFeatureToggleFunctionUtils.areAdminFeatureToggleFunctionsEnabled()) {
      return Type.NULL.valueOf(null);
    }

    final Map<String, Boolean> allFeatureToggles = featureToggleClient.getAllFeatureToggles();
    // filtering out a feature toggle with a name of empty string
    allFeatureToggles.remove("");
    return toAppianMap(allFeatureToggles);
  }

  private Value<ImmutableDictionary> toAppianMap(Map<String, Boolean> javaMap) {
    // Each Boolean value is converted by Type::getBooleanValue into an expression boolean as the
    // immutable dictionary is built.
    return Type.MAP.valueOf(ImmutableDictionary.of(javaMap, Type::getBooleanValue));
  }
}
