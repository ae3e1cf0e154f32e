// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A read-only map of names to values.
 */
public final class ImmutableDictionary extends AbstractMap<String, Value> {
  private final Map<String, Value> entries;

  private ImmutableDictionary(Map<String, Value> entries) {
    this.entries = Collections.unmodifiableMap(entries);
  }

  public static <V> ImmutableDictionary of(Map<String, V> map, Function<? super V, ? extends Value> toValue) {
    Map<String, Value> entries = new LinkedHashMap<>();
    map.forEach((key, value) -> entries.put(key, toValue.apply(value)));
    return new ImmutableDictionary(entries);
  }

  @Override
  public Set<Entry<String, Value>> entrySet() {
    return entries.entrySet();
  }
}
