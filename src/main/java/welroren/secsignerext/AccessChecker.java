package welroren.secsignerext;

import java.util.Date;

/**
 * Checks what the user of the current request may do, and reads stored values as the types that
 * the code needs.
 */
public class AccessChecker {

    private final ServerContext context;

    public AccessChecker(ServerContext context) {
        this.context = context;
    }

    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * @throws ServiceException 403 unless the roles of the request's user grant the right.
     */
    public void checkAccess(String right) throws ServiceException {
        try {
            // A DependencyException is rethrown as a ServiceException with the same message,
            // keeping the cause.
            context.getService(DataAccessChecker.class).checkDataAccessRight(right);
        } catch (DependencyException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * @return whether the value grants: {@code true}, a number other than 0 or the text "true" or
     * "1".
     */
    public static boolean isAllowed(Object value) {
        // A null value fails every instanceof test and ends as false below.
        if (value instanceof Boolean) return (Boolean) value;
        // Numbers are compared as long, so 0.5 truncates to 0 and does not grant.
        if (value instanceof Number) return ((Number) value).longValue() != 0;
        // The text is trimmed and only "true" ignores case. " TRUE " grants; "yes" and "2" do not.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * Converts a value to the target type: numbers to the other number types, text to numbers and
     * booleans, anything to text.
     *
     * @return the converted value; null stays null.
     */
    public static Object convert(Object value, Class<?> target) {
        // A value already of the target type comes back as it is, not as a copy.
        if (value == null || target.isInstance(value)) return value;
        if (target == String.class) return value.toString();
        // Booleans follow isAllowed, so "1" becomes true and "abc" becomes false without an error.
        if (target == Boolean.class || target == boolean.class) return isAllowed(value);
        // Numbers become dates as epoch milliseconds. Text does not and ends in the
        // IllegalArgumentException.
        if (target == Date.class && value instanceof Number) return new Date(((Number) value).longValue());
        String text = value.toString().trim();
        Number number = value instanceof Number ? (Number) value : null;
        // Narrowing may lose data: 3.9 becomes 3, and intValue wraps a long beyond int range. Text
        // that is no number of the target type, such as "3.9" for Long, throws
        // NumberFormatException.
        if (target == Long.class || target == long.class) return number != null ? number.longValue() : Long.valueOf(text);
        if (target == Integer.class || target == int.class) return number != null ? number.intValue() : Integer.valueOf(text);
        if (target == Double.class || target == double.class) return number != null ? number.doubleValue() : Double.valueOf(text);
        if (target == Float.class || target == float.class) return number != null ? number.floatValue() : Float.valueOf(text);
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + target.getName());
    }

    /**
     * @return whether both values are null or equal.
     */
    public static boolean isEqual(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    /**
     * @return whether data of the org may be reached from the other org: the same org.
     */
    public static boolean hasAccess(Long dataOrgId, Long orgId) {
        // A null data org never matches, not even a null org.
        return dataOrgId != null && dataOrgId.equals(orgId);
    }
}
