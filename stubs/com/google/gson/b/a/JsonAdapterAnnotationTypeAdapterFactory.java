// Stand-in for Gson's package-private @JsonAdapter lookup, used by ReflectiveTypeAdapterFactory:
// builds the adapter that a field's JsonAdapter annotation names.
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

final class JsonAdapterAnnotationTypeAdapterFactory {
  static TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructors, Gson context, TypeToken<?> type, JsonAdapter annotation) {
    Object instance = constructors.get(TypeToken.get(annotation.value())).construct();
    TypeAdapter<?> adapter;
    if (instance instanceof TypeAdapter) {
      adapter = (TypeAdapter<?>) instance;
    } else if (instance instanceof TypeAdapterFactory) {
      adapter = ((TypeAdapterFactory) instance).create(context, type);
    } else {
      throw new IllegalArgumentException("@JsonAdapter names neither a TypeAdapter nor a TypeAdapterFactory: "
          + annotation.value().getName());
    }
    return adapter != null && annotation.nullSafe() ? adapter.nullSafe() : adapter;
  }
}
