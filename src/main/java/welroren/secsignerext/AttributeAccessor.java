package welroren.secsignerext;

import java.lang.reflect.Method;

/**
 * Finds the getter and the setter of a bean attribute by its name, ignoring case.
 */
public final class AttributeAccessor {

    private AttributeAccessor() {
    }

    /**
     * @return the public getter ({@code getX()} or {@code isX()}) of the attribute, or null.
     */
    public static Method findGetter(Object bean, String attribute) {
        // getMethods lists public methods, inherited ones included, in no set order. If both getX
        // and isX exist, either may be found.
        for (Method m : bean.getClass().getMethods()) {
            // Void methods are skipped, so a getX that returns nothing is never taken.
            if (m.getParameterCount() == 0 && m.getReturnType() != void.class
                    && (m.getName().equalsIgnoreCase("get" + attribute) || m.getName().equalsIgnoreCase("is" + attribute))) {
                return m;
            }
        }
        return null;
    }

    /**
     * @return the public one-argument setter of the attribute, or null.
     */
    public static Method findSetter(Object bean, String attribute) {
        for (Method m : bean.getClass().getMethods()) {
            // Any parameter type is accepted; with overloaded setters, whichever is listed first
            // wins.
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + attribute)) return m;
        }
        return null;
    }
}
