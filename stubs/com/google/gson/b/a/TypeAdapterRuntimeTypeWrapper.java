// Stand-in for Gson's package-private runtime-type wrapper, used by ReflectiveTypeAdapterFactory:
// a field's value is written with the adapter of its runtime class when that is more specific.
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T> {
  private final Gson context;
  private final TypeAdapter<T> delegate;
  private final Type type;

  TypeAdapterRuntimeTypeWrapper(Gson context, TypeAdapter<T> delegate, Type type) {
    this.context = context;
    this.delegate = delegate;
    this.type = type;
  }

  @Override public T read(JsonReader in) throws IOException {
    return delegate.read(in);
  }

  @SuppressWarnings("unchecked")
  @Override public void write(JsonWriter out, T value) throws IOException {
    TypeAdapter<T> chosen = delegate;
    if (value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)
        && value.getClass() != type) {
      TypeAdapter<T> runtime = (TypeAdapter<T>) context.getAdapter(TypeToken.get(value.getClass()));
      // A reflective adapter of the runtime class loses to a declared adapter that is not reflective.
      if (!(runtime instanceof ReflectiveTypeAdapterFactory.Adapter) || delegate instanceof ReflectiveTypeAdapterFactory.Adapter) {
        chosen = runtime;
      }
    }
    chosen.write(out, value);
  }
}
