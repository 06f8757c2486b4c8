package gson.reflect.access;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class AccessibleReflectionAccessorTest {

    private static class Holder {
        private final String value = "kept";
    }

    @Test
    public void opensAPrivateFieldForReading() throws Exception {
        Field field = Holder.class.getDeclaredField("value");
        // The field is private and final, and after makeAccessible reflection must still read its
        // value.
        new AccessibleReflectionAccessor().makeAccessible(field);
        assertEquals("kept", field.get(new Holder()));
    }
}
