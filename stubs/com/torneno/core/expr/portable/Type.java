// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;

/**
 * A type of the expression language.
 */
public final class Type<T> {
  public static final Type<String> STRING = new Type<>("Text");
  public static final Type<Integer> BOOLEAN = new Type<>("Boolean");
  public static final Type<Object> NULL = new Type<>("Null");
  public static final Type<ImmutableDictionary> MAP = new Type<>("Map");

  private final String name;

  private Type(String name) {
    this.name = name;
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  public Value<T> nullValue() {
    return valueOf(null);
  }

  /**
   * Text is the one type the feature-toggle code casts to; any other stored value is taken as it is.
   */
  @SuppressWarnings("unchecked")
  public T castStorage(Value value, AppianScriptContext context) {
    Object stored = value.getValue();
    return this == STRING && stored != null ? (T) String.valueOf(stored) : (T) stored;
  }

  public static Value<Integer> getBooleanValue(Boolean value) {
    return Boolean.TRUE.equals(value) ? Value.TRUE : Value.FALSE;
  }

  @Override
  public String toString() {
    return name;
  }
}
