// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

/**
 * An action that the host registers under its key and activates with evaluated arguments.
 */
public interface ReactionFunction {
  Value activate(Value[] args);

  String getKey();

  boolean isEnabled();
}
