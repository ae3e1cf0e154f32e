/*
 * Runs an evaluation with requested toggle overrides without changing any toggle. Each requested
 * value is first compared with the FeatureToggleClient's current state, and a mismatch aborts the
 * call before the delegate runs.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;

import java.util.Map;

/**
 * Overrider that does not change any toggles but verifies that they already have the requested values.
 */
public class VerifyingFeatureToggleOverrider implements FeatureToggleOverrider {

    private final FeatureToggleClient featureToggleClient;

    public VerifyingFeatureToggleOverrider(FeatureToggleClient featureToggleClient) {
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public Value evalWithFeatureOverrides(Map<String, Boolean> featureOverrides, EvaluationDelegate evaluation) throws ScriptException {
        // The first mismatch throws out of forEach, so the evaluation delegate never runs unless
        // every entry matches.
        featureOverrides.forEach(this::verifyOverrideAlreadySet);
        return evaluation.eval();
    }

    private void verifyOverrideAlreadySet(String featureId, Boolean newValue) {
        boolean oldValue = featureToggleClient.isFeatureEnabled(featureId);
        // A null requested value always fails. For example, requesting {"x": true} while the
        // client reports false throws "Expected feature 'x' to have value 'true' but was 'false'",
        // followed by the command to set it.
        if (newValue == null || oldValue != newValue) {
            throw new IllegalStateException(
                    String.format("Expected feature '%s' to have value '%s' but was '%s'."
                                    + " Please manually override the feature toggle by running"
                                    + " `./dev ft %s %s` from the command line and try again.",
                            featureId, newValue, oldValue, featureId, newValue));
        }
    }
}
