package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the business objects. The attributes of a business object are its instance fields (its
 * own and those of its super classes); each is stored in the column of the same name in the table
 * named like the class. Used as an example for a query, the attributes that are set (not null) are
 * the conditions; used as the values of an update, the attributes that are set are written, and
 * those named by {@link #setNullAttributes(String[])} are cleared.
 */
public abstract class BusinessObject implements Cloneable {

    /**
     * The row id.
     */
    private Long id;

    /**
     * Attributes that an update sets to null.
     */
    private transient String[] nullAttributes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return whether the database generates the id of a new row.
     */
    public boolean usesAutoId() {
        return true;
    }

    /**
     * @return the names of the attributes, the id first.
     */
    public String[] defAttributes() {
        List<String> names = new ArrayList<>();
        for (Field field : attributeFields(getClass())) names.add(field.getName());
        return names.toArray(new String[0]);
    }

    /**
     * Names the attributes that an update sets to null.
     */
    public void setNullAttributes(String[] nullAttributes) {
        this.nullAttributes = nullAttributes;
    }

    public String[] getNullAttributes() {
        return nullAttributes;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('[');
        try {
            for (Field field : attributeFields(getClass())) {
                Object value = field.get(this);
                if (value != null) text.append(field.getName()).append('=').append(value).append(' ');
            }
        } catch (IllegalAccessException e) {
            text.append(e);
        }
        return text.toString().trim() + ']';
    }

    /**
     * @return the attribute fields of the class, the id first, made accessible.
     */
    static List<Field> attributeFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) continue;
                field.setAccessible(true);
                own.add(field);
            }
            fields.addAll(0, own);
        }
        return fields;
    }
}
