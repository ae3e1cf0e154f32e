// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

public class ParameterCountException extends RuntimeException {
  public ParameterCountException(String message) {
    super(message);
  }

  public static void check(Value[] args, int min, int max) {
    if (args.length < min || args.length > max) {
      throw new ParameterCountException(
          String.format("Expected from %d to %d parameters but got %d", min, max, args.length));
    }
  }
}
