// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;

public class ExpressionRuntimeException extends RuntimeException {
  public ExpressionRuntimeException(String message) {
    super(message);
  }

  public ExpressionRuntimeException(Throwable cause) {
    super(cause);
  }

  public ExpressionRuntimeException inSpan(Tree span) {
    return this;
  }

  public ExpressionRuntimeException inFunction(Id function) {
    return this;
  }
}
