/*
 * Builds Gson type adapters for ordinary object classes by reflection. getBoundFields walks a
 * class and each superclass, skips fields the Excluder rejects, and maps every JSON name of a
 * field to a BoundField that holds the field's own TypeAdapter. The Adapter reads an object by
 * constructing an instance and routing each JSON name through that map, skipping unknown names. It
 * writes fields in map order under their primary names only. Two fields that claim the same JSON
 * name make adapter creation fail.
 */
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

public final class ReflectiveTypeAdapterFactory implements TypeAdapterFactory {
  private final ConstructorConstructor constructorConstructor;
  private final FieldNamingStrategy fieldNamingPolicy;
  private final Excluder excluder;

  public ReflectiveTypeAdapterFactory(ConstructorConstructor constructorConstructor, FieldNamingStrategy namingPolicy, Excluder excluder) {
    this.constructorConstructor = constructorConstructor;
    this.fieldNamingPolicy = namingPolicy;
    this.excluder = excluder;
  }

  /**
   * A field counts for a direction only when neither its declared type nor the field itself is
   * excluded for that direction.
   */
  public boolean includeField(Field f, boolean serialize) {
    return includeField(f, serialize, excluder);
  }

  static boolean includeField(Field f, boolean serialize, Excluder excluder) {
    return !excluder.excludeClass(f.getType(), serialize) && !excluder.excludeField(f, serialize);
  }

  private List<String> getFieldNames(Field f) {
    return getFieldNames(fieldNamingPolicy, f);
  }

  static List<String> getFieldNames(FieldNamingStrategy namingPolicy, Field f) {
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

  @Override public <T> TypeAdapter<T> create(final Gson context, TypeToken<T> type) {
    Class<? super T> raw = type.getRawType();
    if (!Object.class.isAssignableFrom(raw)) {
      // Returning null tells Gson this factory does not handle the type, so it tries other
      // factories.
      return null; // it's a primitive!
    }

    ObjectConstructor<T> constructor = constructorConstructor.get(type);
    return new Adapter<T>(constructor, getBoundFields(context, type, raw));
  }

  private BoundField createBoundField(
      final Gson context, final Field field, final String name,
      final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
    // Used by read to ignore a JSON null for a primitive field.
    final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());
    return new BoundField(name, serialize, deserialize) {
      // The adapter is looked up once, when the bound field is built, not for every value.
      final TypeAdapter<?> typeAdapter = getFieldAdapter(context, field, fieldType);
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override void write(JsonWriter writer, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        // The runtime wrapper may use the adapter for the value's actual class instead of the
        // declared field type.
        new TypeAdapterRuntimeTypeWrapper(context, typeAdapter, fieldType.getType()).write(writer, fieldValue);
      }
      @Override void read(JsonReader reader, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = typeAdapter.read(reader);
        // For {"count":null} on an int field nothing is set, so count keeps what the constructor
        // gave it; reference fields are set to null.
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }
      @Override public boolean writeField(Object value) throws IOException, IllegalAccessException {
        // Fields excluded from serialization, and alternate names, are never written.
        if (!serialized) return false;
        Object fieldValue = field.get(value);
        return fieldValue != value; // avoid recursion through a field that refers to the object itself
      }
    };
  }

  TypeAdapter<?> getFieldAdapter(Gson context, Field field, TypeToken<?> fieldType) {
    JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
    TypeAdapter<?> adapter = null;
    // An @JsonAdapter annotation takes precedence; the Gson context supplies the adapter only when
    // the annotation yields none.
    if (annotation != null) {
      adapter = JsonAdapterAnnotationTypeAdapterFactory.getTypeAdapter(constructorConstructor, context, fieldType, annotation);
    }
    if (adapter == null) {
      adapter = context.getAdapter(fieldType);
    }
    return adapter;
  }

  private Map<String, BoundField> getBoundFields(
      Gson context, TypeToken<?> type, Class<?> raw) {
    Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
    // Interfaces get an empty map, so their adapter reads and writes objects with no fields.
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.getType();
    // Subclass fields are added first, so they come first in the LinkedHashMap and in the written
    // JSON.
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = includeField(field, true);
        boolean deserialize = includeField(field, false);
        if (!serialize && !deserialize) {
          continue;
        }
        // Needed to read and write private fields through field.get and field.set.
        field.setAccessible(true);
        // Resolves type variables against the current type; a field "T value" in Box<String>
        // resolves to String.
        Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());

        List<String> fieldNames = getFieldNames(field);
        BoundField previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          // Alternate names are kept for reading only, so each field is written once.
          if (i != 0) serialize = false; // only serialize the default name
          BoundField boundField = createBoundField(context, field, name,
              TypeToken.get(fieldType), serialize, deserialize);
          BoundField replaced = result.put(name, boundField);
          // Keeps the first entry this field displaced; if a superclass and subclass both declare
          // "id", the second one found triggers the exception below.
          if (previous == null) previous = replaced;
        }
        if (previous != null) {
          throw new IllegalArgumentException(declaredType
              + " declares multiple JSON fields named " + previous.name);
        }
      }
      // The superclass is resolved through the generic type, so its own type variables can be
      // resolved in the next pass.
      type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
    }
    return result;
  }


  abstract static class BoundField {
    final String name;
    final boolean serialized;
    final boolean deserialized;

    protected BoundField(String name, boolean serialized, boolean deserialized) {
      this.name = name;
      this.serialized = serialized;
      this.deserialized = deserialized;
    }
    abstract boolean writeField(Object value) throws IOException, IllegalAccessException;
    abstract void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException;
    abstract void read(JsonReader reader, Object value) throws IOException, IllegalAccessException;
  }

  public static final class Adapter<T> extends TypeAdapter<T> {
    private final ObjectConstructor<T> constructor;
    private final Map<String, BoundField> boundFields;

    Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields) {
      this.constructor = constructor;
      this.boundFields = boundFields;
    }

    @Override public T read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      // The instance is created before any field is read, because each BoundField writes into it.
      T instance = constructor.construct();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          BoundField field = boundFields.get(name);
          // Unknown names and fields excluded from deserialization are skipped; a name repeated in
          // the JSON is read again and the later value wins.
          if (field == null || !field.deserialized) {
            in.skipValue();
          } else {
            field.read(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        // Reader state errors, such as beginObject on a JSON array, surface as
        // JsonSyntaxException.
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        // Every bound field was made accessible in getBoundFields, so an access error is treated
        // as impossible.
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
        // Iteration follows insertion order: subclass fields first, then the fields of each
        // superclass.
        for (BoundField boundField : boundFields.values()) {
          if (boundField.writeField(value)) {
            out.name(boundField.name);
            boundField.write(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      out.endObject();
    }
  }
}
