// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr;

public final class TokenText {
  private final String text;

  public TokenText(String text) {
    this.text = text;
  }
}
