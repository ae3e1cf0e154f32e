// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.portable;

/**
 * A typed value of the expression language; booleans are held as the Integers 1 and 0.
 */
public final class Value<T> {
  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, 1);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, 0);

  private final Type<T> type;
  private final T value;

  Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public Type<T> getType() {
    return type;
  }

  public boolean booleanValue() {
    return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.TRUE.equals(value);
  }

  /**
   * The stand-in has no variables or references, so every value is already its own target.
   */
  public Value<T> dereference() {
    return this;
  }

  public Value<T> getRuntimeValue() {
    return this;
  }

  @Override
  public String toString() {
    return type == Type.BOOLEAN ? String.valueOf(booleanValue()) : String.valueOf(value);
  }
}
