/*
 * Implements the set_feature_toggle reaction, which takes a feature id string and a boolean,
 * writes that value through the injected setter, then notifies the listener. The reaction reports
 * itself enabled only when the admin utilities say so, but activate itself does not check
 * isEnabled. Arguments are checked for count, then for null and type, before anything is written.
 */
package com.torneno.features;

import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.features.sail.AdminFeatureToggleFunctionUtils;
import com.torneno.features.sail.PostSetToggleListener;

public class SetFeatureToggleReaction implements ReactionFunction {

  public static final String SET_FEATURE_TOGGLE_REACTION = "set_feature_toggle";
  private final AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils;
  private final FeatureToggleSetter featureToggleSetter;
  private PostSetToggleListener postSetToggleListener;

  public SetFeatureToggleReaction(AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils, FeatureToggleSetter featureToggleSetter, PostSetToggleListener postSetToggleListener) {
    this.adminFeatureToggleFunctionUtils = adminFeatureToggleFunctionUtils;
    this.featureToggleSetter = featureToggleSetter;
    this.postSetToggleListener = postSetToggleListener;
  }

  @Override
  public Value activate(Value[] args) {
    // Exactly two arguments are required, and any other count throws before anything is set.
    ParameterCountException.check(args, 2,2);
    String featureId = getStringFromValue(args[0],0);
    boolean featureValue = getBooleanFromValue(args[1],1);
    // The listener runs only after the setter returns, so if the setter throws, no notification is
    // sent.
    featureToggleSetter.setFeatureToggle(featureId, featureValue);
    this.postSetToggleListener.afterTogglesUpdated();
    return Type.NULL.nullValue();
  }

  @Override
  public String getKey() {
    return SET_FEATURE_TOGGLE_REACTION;
  }

  @Override
  public boolean isEnabled() {
    return adminFeatureToggleFunctionUtils.areAdminFeatureToggleFunctionsEnabled();
  }

  private static String getStringFromValue(Value arg, int index) {
    assertArgIsType(arg, index, Type.STRING);

    return (String) arg.getValue();
  }

  private static boolean getBooleanFromValue(Value arg, int index) {
    assertArgIsType(arg, index, Type.BOOLEAN);

    return arg.booleanValue();
  }

  /**
   * The null check comes first so that a missing argument reports its index instead of failing
   * inside getType. A wrong type raises IllegalArgumentException naming both the expected and the
   * actual type.
   */
  private static <T> void assertArgIsType(Value arg, int index, Type<T> expectedType) {
    if (arg == null) {
      throw new NullPointerException("Expected argument at index " + index + " to not be null");
    }

    if (!expectedType.equals(arg.getType())) {
      throw new IllegalArgumentException(String.format("Expected argument at index %d to be of type %s (was %s)", index, expectedType, arg.getType()));
    }
  }
}
