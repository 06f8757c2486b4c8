/*
 * Gson adapter that always reads through the declared-type delegate but, when writing, may switch
 * to the adapter for the value's runtime class.
 */
package gson.runtime.adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
  public final Gson gson;
  public final TypeAdapter<T> delegate;
  public final Type declaredType;
  
  public RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type declaredType) {
    this.gson = gson;
    this.delegate = delegate;
    this.declaredType = declaredType;
  }

  @Override
  public T read(JsonReader reader) throws IOException {
    return delegate.read(reader);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void write(JsonWriter writer, T value) throws IOException {
    TypeAdapter<T> chosen = delegate;
    // Starts from the declared type; a null value never switches, so it is written by the
    // delegate.
    Type runtime = declaredType;
    // Only prefer runtime type for serialization
    if (value != null &&
            (runtime == Object.class || runtime instanceof TypeVariable || runtime instanceof Class)) {
      // Example: declared type Object with a String value switches to the String adapter obtained
      // from gson.
      runtime = value.getClass();
    }
    if (runtime != declaredType) {
      TypeAdapter<?> runtimeAdapter = gson.getAdapter(TypeToken.get(runtime));
      // A reflective runtime adapter is passed over when the delegate is not reflective, so a
      // custom adapter for the declared type still beats field-by-field output of a subclass.
      if (runtimeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter
              && !(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        // A reflective runtime adapter loses against a non-reflective declared adapter
      } else {
        chosen = (TypeAdapter<T>) runtimeAdapter;
      }
    }
    chosen.write(writer, value);
  }
}
