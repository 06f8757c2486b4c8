package gson.runtime.adapter;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.IOException;
import java.io.StringWriter;

public class RuntimeTypeAdapterTest {
    static class Base {
        int a = 1;
    }

    static class Sub extends Base {
        int b = 2;
    }

    static class Shape {
        String kind = "shape";
    }

    static class Circle extends Shape {
        int r = 3;
    }

    private static <T> String write(Gson gson, Class<T> declared, T value) throws IOException {
        StringWriter out = new StringWriter();
        new RuntimeTypeAdapter<>(gson, gson.getAdapter(declared), declared).write(new JsonWriter(out), value);
        return out.toString();
    }

    @Test
    public void writesTheRuntimeClassUnlessADeclaredCustomAdapterWouldBeBypassed() throws IOException {
        Gson gson = new GsonBuilder().serializeNulls().registerTypeAdapter(Shape.class, new TypeAdapter<Shape>() {
            @Override
            public void write(JsonWriter out, Shape value) throws IOException {
                out.value("custom");
            }

            @Override
            public Shape read(JsonReader in) throws IOException {
                in.skipValue();
                return new Shape();
            }
        }).create();

        // A Sub declared as Base is written with its runtime class, so b appears, ahead of the
        // inherited a.
        assertEquals("{\"b\":2,\"a\":1}", write(gson, Base.class, new Sub()));
        // Shape has a registered adapter, and the runtime Circle would bypass it, so the declared
        // adapter is kept.
        assertEquals("\"custom\"", write(gson, Shape.class, new Circle()));
        // With serializeNulls, a null value is written as null.
        assertEquals("null", write(gson, Base.class, null));
    }
}
