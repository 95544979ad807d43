package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * Conditions beyond the attributes that are set, each {field, operation code, value}; see
     * {@link BusinessLogic} for the codes.
     */
    transient List<Object[]> conditions = new ArrayList<>();

    /**
     * The function code that a field's conditions apply to the field (23: lower case).
     */
    transient Map<String, Integer> fieldFunctions = new HashMap<>();

    /**
     * Examples of which one must match besides this one's own conditions.
     */
    transient List<BusinessObject> alternatives = new ArrayList<>();

    /**
     * Field names with an optional ASC or DESC, comma separated; the id when not given.
     */
    transient String orderBy;

    /**
     * Bound as the LIMIT of the query.
     */
    transient Long maxResults;

    /**
     * Used as a subquery: the attributes set in this example are the columns it selects (the id
     * when not given).
     */
    transient BusinessObject selectPattern;

    /**
     * Examples of other tables that must have a matching row, each {example, own columns, its columns}.
     */
    transient List<Object[]> joins = new ArrayList<>();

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
        // By default the id is never inserted. A subclass returns false to insert the id it sets.
        return true;
    }

    /**
     * @return the names of the attributes, the id first.
     */
    public String[] defAttributes() {
        // Superclass fields come first, so id, declared here, is always first.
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

    /**
     * Adds a condition on a field: 5 LIKE the value, 12 IN the value (a collection or a
     * subquery by example), 2 the field is set.
     *
     * @throws ScheduleException for an operation code that is not one of these.
     */
    public void addCondition(String field, int operation, Object value) throws ScheduleException {
        // Code 12 has no case of its own and reaches the IN branch of the query. The other codes
        // come through addCriterion, addIsNull and addIsNotNull.
        if (operation != 2 && operation != 5 && operation != 12) throw new ScheduleException("Unknown condition operation " + operation + " on " + field);
        conditions.add(new Object[]{field, operation, value});
    }

    public void addFieldCondition(String field, int operation) throws ScheduleException {
        addCondition(field, operation, null);
    }

    /**
     * Applies a function to the field in its conditions: 23 compares it in lower case.
     */
    public void requireField(String field, int function) {
        // Each field holds one function, so a later call replaces the earlier one. The function
        // wraps the field in the added conditions, not in the equality of a set attribute.
        fieldFunctions.put(field, function);
    }

    /**
     * A query reads the columns of its own table only, which is what every scope the code names asks for.
     */
    public void setFetchScope(String table) {
    }

    public void addAlternative(BusinessObject alternative) {
        alternatives.add(alternative);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setMaxResults(long maxResults) {
        this.maxResults = maxResults;
    }

    public void setSelectPattern(BusinessObject selectPattern) {
        this.selectPattern = selectPattern;
    }

    // --- search criteria of the admin pages' queries ---

    /**
     * Adds a criterion on a field: 5 LIKE the value, 7 at least the value, 9 at most the value, 10
     * between the two values.
     *
     * @throws ScheduleException for another operation code or number of values.
     */
    public void addCriterion(String field, int operation, Object... values) throws ScheduleException {
        // Code 10 needs exactly two values and the others one. The pair for 10 is kept as the
        // array.
        if (values.length != (operation == 10 ? 2 : 1) || (operation != 5 && operation != 7 && operation != 9 && operation != 10)) {
            throw new ScheduleException("Unknown criterion " + operation + " with " + values.length + " values on " + field);
        }
        conditions.add(new Object[]{field, operation, operation == 10 ? values : values[0]});
    }

    /**
     * Applies a function to the field in its criteria: 24 compares it in upper case.
     */
    public void addColumnOption(String field, int option) {
        requireField(field, option);
    }

    public void addIsNull(String[] fields) {
        for (String field : fields) conditions.add(new Object[]{field, 1, null});
    }

    public void addIsNotNull(String[] fields) {
        for (String field : fields) conditions.add(new Object[]{field, 2, null});
    }

    /**
     * Requires a row of the example's table whose columns equal this row's columns.
     */
    public void addJoin(BusinessObject joined, String[] ownColumns, String[] joinedColumns) {
        // The arrays are kept, not copied, and are paired by index when the query is built.
        joins.add(new Object[]{joined, ownColumns, joinedColumns});
    }

    /**
     * A query reads all columns of its table, so the template of the columns to read changes nothing.
     */
    public void setOrderTemplate(BusinessObject template) {
    }

    /**
     * The criteria are complete; the query is built from them when it runs.
     */
    public void prepareSearch() {
    }

    public void setPrimaryKey(Long id) {
        setId(id);
    }

    public String[] getNullAttributes() {
        return nullAttributes;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone is shallow: it shares the condition, alternative and join lists, so adding to
        // one adds to the other.
        return super.clone();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('[');
        try {
            for (Field field : attributeFields(getClass())) {
                Object value = field.get(this);
                // Only set attributes appear, e.g. Item[id=5 name=x].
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
        // The walk stops at Object. Each class's fields go before its subclass's.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static, transient and synthetic fields are not attributes. The transient ones
                // hold the query state.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) continue;
                // Needed for private fields, id among them.
                field.setAccessible(true);
                own.add(field);
            }
            fields.addAll(0, own);
        }
        return fields;
    }

    // --- the query-by-example spelling of the user searches ---

    /**
     * The same as {@link #requireField(String, int)}.
     */
    public void addWhereFunctionPattern(String field, int function) {
        requireField(field, function);
    }

    /**
     * The same as {@link #addCondition(String, int, Object)}.
     */
    public void addPatternCondition(String field, int operation, String value) throws ScheduleException {
        addCondition(field, operation, value);
    }

    /**
     * The same as {@link #setFetchScope(String)}.
     */
    public void setTableNameForNestedSelect(String table) {
        setFetchScope(table);
    }

    /**
     * The same as {@link #setOrderBy(String)}.
     */
    public void setSortOrder(String orderBy) {
        setOrderBy(orderBy);
    }
}
