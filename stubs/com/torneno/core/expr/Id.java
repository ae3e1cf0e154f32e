// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr;

public final class Id {
  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }
}
