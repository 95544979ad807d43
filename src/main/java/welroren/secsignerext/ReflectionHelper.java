package welroren.secsignerext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers of the dependency injection.
 */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Returns the fields of the class and of its super classes that are marked with {@link Inject}.
     */
    public static List<Field> getFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up to, but not including, Object, so subclass fields come before
        // inherited ones.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // getDeclaredFields also returns private and static fields, so these are included
                // when marked.
                if (field.isAnnotationPresent(Inject.class)) fields.add(field);
            }
        }
        return fields;
    }
}
