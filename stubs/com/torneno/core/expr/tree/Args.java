// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

/**
 * The unevaluated argument trees of a call.
 */
public final class Args {
  final String functionName;
  final Tree[] trees;

  private Args(String functionName, Tree[] trees) {
    this.functionName = functionName;
    this.trees = trees.clone();
  }

  public static Args newInstance(String functionName, Tree[] trees) {
    return new Args(functionName, trees);
  }
}
