/*
 * Special function whose arguments are pairs of feature id and boolean value, followed by one
 * final body expression. It evaluates the pairs into a map, wraps evaluation of the body in a
 * delegate, and hands both to the injected FeatureToggleOverrider, which decides what happens
 * around the body. Every copy and deferral path carries the overrider forward.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Special function that evaluates an expression with the given feature toggle values.
 */
public class WithFeatureToggleFunction extends SpecialFunction {

    private static final String FN_NAME = "withFeatureToggles";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Strategy that receives the override map and controls when the body delegate runs.
     */
    private final FeatureToggleOverrider withFeatureToggle;

    private WithFeatureToggleFunction(
            EvalPath lexicalEvalPath,
            AppianScriptContext lexicalContext,
            TokenText source,
            Id id,
            Args args,
            FeatureToggleOverrider withFeatureToggle) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
        this.withFeatureToggle = withFeatureToggle;
    }

    private WithFeatureToggleFunction(WithFeatureToggleFunction copy, Type castType) {
        super(copy, castType);
        this.withFeatureToggle = copy.withFeatureToggle;
    }

    private WithFeatureToggleFunction(WithFeatureToggleFunction copy, Tree[] body) {
        super(copy, body);
        this.withFeatureToggle = copy.withFeatureToggle;
    }

    @Override
    public WithFeatureToggleFunction withChildren(Tree[] body) {
        return new WithFeatureToggleFunction(this, body);
    }

    /**
     * The no-argument newInstance builds an instance with an empty argument list. Both factory
     * methods leave the lexical path and context null until defer0 binds them.
     */
    public static SpecialFactory getSpecialFactory(FeatureToggleOverrider withFeatureToggle) {
        return new SpecialFactory() {
            @Override
            public SpecialFunction newInstance() {
                return new WithFeatureToggleFunction(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME, new Tree[0]), withFeatureToggle);
            }

            @Override
            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new WithFeatureToggleFunction(null, null, source, id, args, withFeatureToggle);
            }
        };
    }

    @Override
    public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        // Three is the minimum: one id/value pair plus the body.
        if (body.length < 3) {
            throw new ExpressionRuntimeException(
                    "a!" + FN_NAME + " cannot have fewer than 3 parameters")
                    .inSpan(this).inFunction(FN_ID);
        }
        // An odd count guarantees complete pairs before the body. Five arguments give two pairs
        // with the body at index 4, while four arguments are rejected.
        if (body.length % 2 == 0) {
            throw new ExpressionRuntimeException(
                    "a!" + FN_NAME + " should take an odd number of arguments")
                    .inSpan(this).inFunction(FN_ID);
        }

        Map<String, Boolean> featureOverrides = new HashMap<>();
        // Stepping by two and stopping before the last index keeps the body out of the pairs.
        for (int i = 0; i < body.length - 1; i += 2) {
            Value featureIdValue = body[i].eval(evalPath, context);
            String featureId = Type.STRING.castStorage(featureIdValue.dereference(), context);

            Value<Object> value = body[i + 1].eval(evalPath, context).dereference();

            boolean newValue = value.booleanValue();

            // If an id repeats, the later pair overwrites the earlier one in the map.
            featureOverrides.put(featureId, newValue);
        }

        // The body is not evaluated here. It runs only if and when the overrider calls this
        // delegate, with the function's keyword added to the eval path.
        EvaluationDelegate evaluationDelegate = () -> {
            Value bodyValue = body[body.length-1].eval(evalPath.addKeyword(FN_NAME), context);
            return bodyValue.dereference().getRuntimeValue();
        };

        try {
            return withFeatureToggle.evalWithFeatureOverrides(featureOverrides, evaluationDelegate);
        } catch (ExpressionRuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as the IllegalStateException from a verifying overrider, are
            // wrapped and tagged with this call's span and id.
            throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
        }
    }

    @Override
    public Tree withCastType(Type castType) {
        // An unchanged cast type returns the same tree rather than a copy.
        if (sameCastType(castType)) {
            return this;
        }
        return new WithFeatureToggleFunction(this, castType);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
        // The body must stay unevaluated so the overrider controls when it runs, which makes
        // evaluation from pre-evaluated parameters impossible.
        throw new ParseTreeException("Cannot evaluate withFeatureToggle with pre-evaluated parameters");
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Deferral rebuilds the function with the lexical path and context bound, keeping the
        // source, arguments and overrider.
        return new WithFeatureToggleFunction(lexicalEvalPath, lexicalContext, source, id, args, withFeatureToggle);
    }
}
