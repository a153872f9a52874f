package com.google.gson.b.a;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds a type adapter that reads and writes an object through its declared fields, including
 * those of its superclasses.
 */
public final class i implements TypeAdapterFactory {
  private final ConstructorConstructor a;
  private final FieldNamingStrategy b_3;
  private final Excluder c;

  public i(ConstructorConstructor constructorConstructor, FieldNamingStrategy namingPolicy, Excluder excluder) {
    this.a = constructorConstructor;
    this.b_3 = namingPolicy;
    this.c = excluder;
  }

  public boolean a(Field f, boolean serialize) {
    return a(f, serialize, c);
  }

  /**
   * A field takes part in one direction only when neither its type nor the field itself is
   * excluded for that direction.
   */
  static boolean a(Field f, boolean serialize, Excluder excluder) {
    return !excluder.excludeClass(f.getType(), serialize) && !excluder.excludeField(f, serialize);
  }

  private List<String> a(Field f) {
    return a(b_3, f);
  }

  /**
   * The first name is the one written out. Any alternates follow it and are accepted only when
   * reading. The binding loop relies on this order.
   */
  static List<String> a(FieldNamingStrategy namingPolicy, Field f) {
    SerializedName annotation = f.getAnnotation(SerializedName.class);
    List<String> fieldNames = new LinkedList<String>();
    if (annotation == null) {
      fieldNames.add(namingPolicy.translateName(f));

    } else {
      fieldNames.add(annotation.value());
      for (String alternate : annotation.alternate()) {
        fieldNames.add(alternate);
      }
    }
    return fieldNames;
  }

  /**
   * Returns null for types not assignable to Object, which leaves primitives to other factories.
   */
  @Override public <T> TypeAdapter<T> create(final Gson context, TypeToken<T> type) {
    Class<? super T> raw = type.getRawType();
    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    ObjectConstructor<T> constructor = a.get(type);
    return new a_2<T>(constructor, a(context, type, raw));
  }

  private b a(
      final Gson context, final Field field, final String name,
      final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
    final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());
    return new b(name, serialize, deserialize) {
      // The adapter is resolved once, when the field is bound, and not on every read or write.
      final TypeAdapter<?> a = i.this.a(context, field, fieldType);
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override void a(JsonWriter writer, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        l t =
            new l(context, a, fieldType.getType());
        t.write(writer, fieldValue);
      }
      @Override void a(JsonReader reader, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = a.read(reader);
        // A JSON null is never stored into a primitive field, so the constructed default stays.
        // Field.set would reject null there.
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }
      @Override public boolean a(Object value) throws IOException, IllegalAccessException {
        // A field whose value is the object itself is skipped, which keeps the output from
        // recursing endlessly.
        if (!h) return false;
        Object fieldValue = field.get(value);
        return fieldValue != value; // avoid recursion through a field that refers to the object itself
      }
    };
  }

  /**
   * An adapter from the field annotation takes precedence. The context supplies one when there is
   * no annotation or that lookup gives null.
   */
  TypeAdapter<?> a(Gson context, Field field, TypeToken<?> fieldType) {
    JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
    TypeAdapter<?> adapter = null;
    if (annotation != null) {
      adapter = d.a(a, context, fieldType, annotation);
    }
    if (adapter == null) {
      adapter = context.getAdapter(fieldType);
    }
    return adapter;
  }

  /**
   * Walks from the class up to Object. Subclass fields are inserted before superclass fields, and
   * LinkedHashMap keeps that order for writing. An interface yields an empty map.
   */
  private Map<String, b> a(
      Gson context, TypeToken<?> type, Class<?> raw) {
    Map<String, b> result = new LinkedHashMap<String, b>();
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.getType();
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        // Fields excluded both ways are never made accessible or bound.
        if (!serialize && !deserialize) {
          continue;
        }
        field.setAccessible(true);
        // Resolves type variables in the field type against the concrete type being bound.
        Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());

        List<String> fieldNames = a(field);
        b previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          if (i != 0) serialize = false; // only serialize the default name
          b boundField = a(context, field, name,
              TypeToken.get(fieldType), serialize, deserialize);
          // Any name collision throws. This covers a superclass field hiding a subclass field's
          // name and an alternate that repeats another name.
          b replaced = result.put(name, boundField);
          if (previous == null) previous = replaced;
        }
        if (previous != null) {
          throw new IllegalArgumentException(declaredType
              + " declares multiple JSON fields named " + previous.g);
        }
      }
      // The superclass type is resolved against the current type, so type arguments supplied by
      // the subclass carry upward.
      type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
    }
    return result;
  }


  abstract static class b {
    final String g;
    final boolean h;
    final boolean i;

    protected b(String name, boolean serialized, boolean deserialized) {
      this.g = name;
      this.h = serialized;
      this.i = deserialized;
    }
    abstract boolean a(Object value) throws IOException, IllegalAccessException;
    abstract void a(JsonWriter writer, Object value) throws IOException, IllegalAccessException;
    abstract void a(JsonReader reader, Object value) throws IOException, IllegalAccessException;
  }

  public static final class a_2<T> extends TypeAdapter<T> {
    private final ObjectConstructor<T> a;
    private final Map<String, b> b_3;

    a_2(ObjectConstructor<T> constructor, Map<String, b> boundFields) {
      this.a = constructor;
      this.b_3 = boundFields;
    }

    @Override public T read(JsonReader in) throws IOException {
      // A JSON null is consumed and mapped to a null object without constructing an instance.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      T instance = a.construct();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          b field = b_3.get(name);
          // Unknown names and read-excluded fields are skipped. A repeated key is applied each
          // time, so the last value wins.
          if (field == null || !field.i) {
            in.skipValue();
          } else {
            field.a(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        // Every bound field was made accessible, so this path is treated as impossible.
        throw new AssertionError(e);
      }
      in.endObject();
      return instance;
    }

    @Override public void write(JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        for (b boundField : b_3.values()) {
          if (boundField.a(value)) {
            out.name(boundField.g);
            boundField.a(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      out.endObject();
    }
  }
}
