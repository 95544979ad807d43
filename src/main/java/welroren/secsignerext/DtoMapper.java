package welroren.secsignerext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Copies between business objects, data transfer objects, maps and request values, field by field
 * of the same name.
 */
public final class DtoMapper {

    private DtoMapper() {
    }

    /**
     * Adds a copy of each source object, made by the factory, to the target list.
     *
     * @return the target list.
     */
    public static <D> List<D> mapList(List<?> source, List<D> target, Supplier<D> factory) {
        // Items are appended in source order; the target list is not cleared first.
        for (Object item : source) target.add(map(item, factory.get()));
        return target;
    }

    /**
     * Copies each field of the source to the target's field of the same name and a type that takes it.
     *
     * @return the target.
     */
    public static <D> D map(Object source, D target) {
        try {
            for (Field from : BusinessObject.attributeFields(source.getClass())) {
                for (Field to : BusinessObject.attributeFields(target.getClass())) {
                    // A field is copied only when the names match and the target type can hold the
                    // source type, so Integer to Number is copied and Long to Integer is skipped.
                    // Null values overwrite existing ones.
                    if (to.getName().equals(from.getName()) && to.getType().isAssignableFrom(from.getType())) to.set(target, from.get(source));
                }
            }
        } catch (IllegalAccessException e) {
            // Wraps the checked exception so that callers need not declare it.
            throw new IllegalStateException(e);
        }
        return target;
    }

    public static Map<String, Object> directoryToMap(ContactDirectoryDto dto) {
        return toMap(dto);
    }

    public static Map<String, Object> entryToMap(ContactDirEntryDto dto) {
        return toMap(dto);
    }

    /**
     * Sets the target's fields from the values of their names, converted to the field's type.
     *
     * @param fields the names to set, or null for every field of the target.
     * @return the target.
     */
    public static <D> D populate(Map<String, String> values, D target, String[] fields) {
        try {
            for (Field field : BusinessObject.attributeFields(target.getClass())) {
                String value = values.get(field.getName());
                // A null value leaves the field unchanged, as does a name left out of fields.
                if (value == null || (fields != null && !Arrays.asList(fields).contains(field.getName()))) continue;
                Class<?> type = field.getType();
                // Only Long, Integer and Boolean are converted, and any other field type gets the
                // raw string. A non-numeric value for a Long or Integer field throws
                // NumberFormatException, and Boolean.valueOf gives false for anything but "true"
                // in any case.
                field.set(target, type == Long.class ? Long.valueOf(value) : type == Integer.class ? Integer.valueOf(value)
                        : type == Boolean.class ? Boolean.valueOf(value) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return target;
    }

    private static Map<String, Object> toMap(Object dto) {
        // LinkedHashMap keeps the order in which attributeFields returns the fields.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Field field : BusinessObject.attributeFields(dto.getClass())) map.put(field.getName(), field.get(dto));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /**
     * The same as {@link #map(Object, Object)}.
     */
    public static Object copy(Object source, Object target) {
        return map(source, target);
    }
}
