// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr;

/**
 * The chain of keywords that led to the expression being evaluated.
 */
public final class EvalPath {
  private final String path;

  public EvalPath(String path) {
    this.path = path;
  }

  public EvalPath addKeyword(String keyword) {
    return new EvalPath(path + "/" + keyword);
  }
}
