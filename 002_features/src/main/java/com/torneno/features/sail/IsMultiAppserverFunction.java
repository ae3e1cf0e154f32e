/*
 * Exposes a zero-argument expression function, identified in the SYS domain, that returns a
 * boolean Value. The boolean comes from the provider injected at construction.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

import java.util.function.Supplier;

/**
 * Function that determines whether the appserver instance running the expression is configured in a cluster or not.
 */
public class IsMultiAppserverFunction extends Function {

    public static final String FN_NAME = "isMultiAppserver";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * The provider is asked again on every evaluation, so the result follows its current answer
     * rather than a value fixed when the function was built.
     */
    private final Supplier<Boolean> isMultiAppserverProvider;

    public IsMultiAppserverFunction(Supplier<Boolean> isMultiAppserverProvider) {
        this.isMultiAppserverProvider = isMultiAppserverProvider;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
        // Both count bounds are zero, so any call that passes arguments fails here, before the
        // provider is consulted.
        ParameterCountException.check(value, 0, 0);

        boolean isMultiAppserver = isMultiAppserverProvider.get();

        // The boolean is mapped onto the shared TRUE and FALSE constants.
        return isMultiAppserver ? Value.TRUE : Value.FALSE;
    }
}
