package app.overlay;

import java.lang.reflect.Field;

/**
 * Reads fields that are not part of the public API.
 */
public final class Reflection {

    private Reflection() {
    }

    /**
     * Value of the field with this name, declared by the target's class or one of its
     * superclasses, whatever its visibility; null when no such field exists.
     */
    public static Object getFieldValue(String name, Object target) throws IllegalAccessException {
        // Walks up to Object so that fields declared by a superclass are found. The nearest
        // declaration wins over shadowed ones. The target must not be null.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            Field field;
            try {
                field = type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                continue;
            }
            field.setAccessible(true);
            return field.get(target);
        }
        // Null is also returned when the field exists but holds null, so callers cannot tell these
        // cases apart.
        return null;
    }
}
