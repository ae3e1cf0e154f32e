// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;

/**
 * Builds a special function's tree for the host.
 */
public interface SpecialFactory {
  SpecialFunction newInstance();

  SpecialFunction newInstance(TokenText source, Id id, Args args);
}
