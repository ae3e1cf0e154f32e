// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Objects;

/**
 * A function that receives its argument trees unevaluated; evaluating it runs eval0 on them.
 */
public abstract class SpecialFunction extends Tree {
  protected final TokenText source;
  protected final Id id;
  protected final Args args;
  private final Type castType;

  /**
   * The lexical path and context are for deferred evaluation, which the stand-in does not do.
   */
  protected SpecialFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    this.source = source;
    this.id = id;
    this.args = args;
    this.castType = null;
  }

  protected SpecialFunction(SpecialFunction copy, Type castType) {
    this.source = copy.source;
    this.id = copy.id;
    this.args = copy.args;
    this.castType = castType;
  }

  protected SpecialFunction(SpecialFunction copy, Tree[] body) {
    this.source = copy.source;
    this.id = copy.id;
    this.args = Args.newInstance(copy.args.functionName, body);
    this.castType = copy.castType;
  }

  public abstract SpecialFunction withChildren(Tree[] body);

  public abstract Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException;

  protected abstract Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException;

  protected abstract Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext);

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    return eval0(evalPath, context, args.trees.clone());
  }

  protected boolean sameCastType(Type castType) {
    return Objects.equals(this.castType, castType);
  }
}
