/*
 * Expression function getPropertyValue, which reads a boolean property from a named resource
 * bundle and returns it as an expression boolean. A new GenericConfiguration is built on every
 * call, and no admin check is applied.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetPropertyValueFunction extends Function {
  public static final String FN_NAME = "getPropertyValue";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final int PROPERTY_RESOURCE_INDEX = 0;
  private static final int PROPERTY_NAME_INDEX = 1;

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) throws ScriptException {
    super.check(args, 2, 2);

    String resource = Type.STRING.castStorage(args[PROPERTY_RESOURCE_INDEX], scriptContext);

    String property = Type.STRING.castStorage(args[PROPERTY_NAME_INDEX], scriptContext);

    GenericConfiguration genericConfiguration = new GenericConfiguration(resource);

    // The false default is used when the configuration has no value for the property.
    final boolean propertyValue = genericConfiguration.getBoolean(property, false);

    return convertToAppianBoolean(propertyValue);
  }

  private Value<Integer> convertToAppianBoolean(boolean featureEnabled) {
    // Value.TRUE and Value.FALSE are integer-typed values, which matches the Value<Integer> return
    // type.
    return featureEnabled ? Value.TRUE : Value.FALSE;
  }
}
