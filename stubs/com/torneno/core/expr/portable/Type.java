// Stand-in for the expression-engine host, which is not part of this project: only what the feature-toggle code calls.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;

import java.util.function.Function;

/**
 * A type of the expression language, which knows how to cast a stored value to itself.
 */
public final class Type<T> {
  public static final Type<String> STRING = new Type<>("Text", v -> v.getValue() == null ? null : String.valueOf(v.getValue()));
  public static final Type<Integer> BOOLEAN = new Type<>("Boolean", v -> v.booleanValue() ? 1 : 0);
  public static final Type<Object> NULL = new Type<>("Null", v -> null);
  public static final Type<ImmutableDictionary> MAP = new Type<>("Map", v -> (ImmutableDictionary) v.getValue());

  private final String name;
  private final Function<Value<?>, T> cast;

  private Type(String name, Function<Value<?>, T> cast) {
    this.name = name;
    this.cast = cast;
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  public Value<T> nullValue() {
    return valueOf(null);
  }

  public T castStorage(Value value, AppianScriptContext context) {
    return cast.apply(value);
  }

  public static Value<Integer> getBooleanValue(Boolean value) {
    return Boolean.TRUE.equals(value) ? Value.TRUE : Value.FALSE;
  }

  @Override
  public String toString() {
    return name;
  }
}
