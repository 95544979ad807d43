package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @return the elements of the first set and those of the second that the first does not hold
     * an equal of; the first set wins.
     */
    public static <T> Set<T> union(Set<T> first, Set<T> second) {
        // first must not be null. The result is a new set, and neither input is changed.
        Set<T> union = new HashSet<>(first);
        for (T element : second) {
            if (!union.contains(element)) union.add(element);
        }
        return union;
    }

    public static <T> T firstOrNull(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the first element of the list, which must not be empty.
     */
    public static Object first(List<?> list) {
        // Unlike firstOrNull, throws IndexOutOfBoundsException on an empty list and
        // NullPointerException on null.
        return list.get(0);
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        // Duplicates collapse into one element. A null array throws NullPointerException.
        return new HashSet<>(Arrays.asList(elements));
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
