/*
 * Expression function isFeatureEnabled, which takes one feature name and returns an expression
 * boolean. If the script's expression environment carries a toggle map, the answer comes only from
 * that map. Otherwise the client's isFeatureEnabled is called with its result discarded, and the
 * top-level script context decides, given a supplier of all toggles from the client.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.features.FeatureToggleClient;

import java.util.Map;

public class IsFeatureEnabledFunction extends Function {
  public static final String FN_NAME = "isFeatureEnabled";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String[] KEYWORDS = {"feature"};

  private static final int FEATURE_NAME_INDEX = 0;

  private final FeatureToggleClient featureToggleClient;

  public IsFeatureEnabledFunction(FeatureToggleClient featureToggleClient) {
    this.featureToggleClient = featureToggleClient;

    setKeywords(KEYWORDS);
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) throws ScriptException {
    // Exactly one argument is required.
    super.check(args, 1, 1);

    String feature = Type.STRING.castStorage(args[FEATURE_NAME_INDEX], scriptContext);

    boolean featureValue = getFeatureValue(feature, scriptContext);

    return convertToAppianBoolean(featureValue);
  }

  private void logLaunchDarklyInsight(String feature) {
    featureToggleClient.isFeatureEnabled(feature);
  }

  private boolean getFeatureValue(String feature, AppianScriptContext scriptContext) {
    ExpressionEnvironment expressionEnvironment = scriptContext.getExpressionEnvironment();
    Map<String, Boolean> launchDarklyFeatureToggles = expressionEnvironment.getLaunchDarklyFeatureToggles();

    // A non-null map means the environment supplies its own toggles, and the client is not
    // consulted at all on this branch.
    if (launchDarklyFeatureToggles != null) {
      Boolean featureToggleValue = launchDarklyFeatureToggles.get(feature);

      // A name missing from the map throws rather than defaulting to false. For example, a map
      // holding only "a" makes a lookup of "b" fail.
      if (featureToggleValue == null) {
        throw new IllegalArgumentException(String.format("Could not find launch darkly feature toggle \"%s\" in offline expression environment overrides", feature));
      }

      return featureToggleValue;
    } else {
      // Runs before the real lookup, and its boolean result is ignored.
      logLaunchDarklyInsight(feature);

      AppianScriptContextTop appianTopParent = scriptContext.getAppianTopParent();

      // The all-toggles lookup is passed as a method reference, so the client is asked for the
      // full map only if the top context calls the supplier.
      return appianTopParent.isFeatureEnabled(feature, featureToggleClient::getAllFeatureToggles);
    }
  }

  private Value<Integer> convertToAppianBoolean(boolean featureEnabled) {
    return featureEnabled ? Value.TRUE : Value.FALSE;
  }
}
