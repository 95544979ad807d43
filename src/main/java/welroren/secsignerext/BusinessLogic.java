/*
 * Turns a business object used as an example into SQL and maps the result rows back to objects by
 * reflection. findByPattern, count, update and deleteByPattern all build their WHERE clause
 * through where and conditions. These append each value to a shared parameter list in the same
 * order as the ? placeholders appear, so the clause is built after any SET values and before a
 * LIMIT value. prepare and bind then set the parameters by position, turning dates into timestamps
 * and enums into their names. The methods without a connection argument use the injected
 * connection and wrap SQL and job errors in DbException.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/**
 * The data access of one business object class, by example: the attributes of the example that are
 * set are the conditions (joined by AND), and values always go to the database as parameters. The
 * table is named like the class and its columns like the attributes.
 *
 * @param <T> the business object class.
 */
public class BusinessLogic<T extends BusinessObject> {

    /**
     * The business object class.
     */
    protected final Class<T> type;

    /**
     * For subclasses that name the business object class as their type argument.
     */
    protected BusinessLogic() {
        // The class comes from the subclass's generic declaration: a subclass declared as
        // extending BusinessLogic<Foo> yields Foo.
        this.type = typeArgument(getClass());
    }

    public BusinessLogic(Class<T> type) {
        this.type = type;
    }

    /**
     * Walks from the concrete class up to BusinessLogic and looks at each generic superclass whose
     * raw type is a BusinessLogic subtype. The first one whose first type argument is a plain
     * class wins; a type variable there, as in BeanCopier<T>, is passed over so the search goes on
     * upward.
     */
    private static <T> Class<T> typeArgument(Class<?> cls) {
        for (Class<?> c = cls; c != BusinessLogic.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() instanceof Class
                    && BusinessLogic.class.isAssignableFrom((Class<?>) ((ParameterizedType) superType).getRawType())) {
                Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (arg instanceof Class) return (Class<T>) arg;
            }
        }
        // Reached when no level of the hierarchy supplies a concrete class, for example a subclass
        // declared without a type argument.
        throw new IllegalStateException(cls.getName() + " names no business object class");
    }

    /**
     * @return the table of the business object.
     */
    protected String getTableName() {
        // The table name is the simple class name, left unquoted, while column() upper-cases and
        // double-quotes every column.
        return type.getSimpleName();
    }

    public T newInstance() {
        try {
            // Needs a public no-argument constructor on the business object class.
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + type.getName() + ": " + e, e);
        }
    }

    public List<T> findByPattern(T pattern, Connection con) throws SQLException {
        List<Object> params = new ArrayList<>();
        String where = where(pattern, params);
        List<T> result = new ArrayList<>();
        // A null pattern or an unset orderBy sorts by ID. orderBy checks every part against the
        // attribute names before it is put into the SQL, since it is concatenated and not bound.
        String order = pattern == null || pattern.orderBy == null ? "ID" : orderBy(pattern.orderBy);
        // The row limit is added last because LIMIT ? follows the WHERE placeholders; a pattern
        // with name set and maxResults 10 gives the params [name, 10].
        if (pattern != null && pattern.maxResults != null) {
            order += " LIMIT ?";
            params.add(pattern.maxResults);
        }
        try (PreparedStatement stmt = prepare(con, "SELECT * FROM " + getTableName() + where + " ORDER BY " + order, params);
             ResultSet rs = stmt.executeQuery()) {
            List<Field> fields = BusinessObject.attributeFields(type);
            while (rs.next()) {
                T bo = newInstance();
                // Each attribute is read from the column named as the field in upper case, and
                // set() converts the JDBC value to the field's type.
                for (Field field : fields) set(field, bo, rs.getObject(field.getName().toUpperCase()));
                result.add(bo);
            }
        } catch (IllegalAccessException e) {
            // Reflection errors while filling fields come out as SQLException, so callers handle a
            // single exception type.
            throw new SQLException("Cannot read " + type.getName() + ": " + e, e);
        }
        return result;
    }

    /**
     * @return the business object of the id, or null when there is none.
     */
    public T findById(Long id, Connection con) throws SQLException, JobException {
        // A null id returns null without running a query.
        if (id == null) return null;
        // The fresh example carries the id as a condition; only the first match is returned.
        T pattern = newInstance();
        pattern.setId(id);
        List<T> found = findByPattern(pattern, con);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Uses the same WHERE clause as findByPattern but ignores orderBy and maxResults; a null
     * example counts every row.
     */
    public long count(T where, Connection con) throws SQLException {
        List<Object> params = new ArrayList<>();
        String condition = where(where, params);
        try (PreparedStatement stmt = prepare(con, "SELECT COUNT(*) FROM " + getTableName() + condition, params);
             ResultSet rs = stmt.executeQuery()) {
            // COUNT(*) without GROUP BY yields exactly one row, so its first column is read
            // straight away.
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Inserts the business object and sets its generated id.
     */
    public void insert(T bo, Connection con) throws ScheduleException, JobException, SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Field field : BusinessObject.attributeFields(type)) {
            Object value = get(field, bo);
            // Null attributes are left out so the column defaults apply; the id is left out as
            // well when the database generates it, even if the caller set one.
            if (value == null || (field.getName().equals("id") && bo.usesAutoId())) continue;
            columns.add(column(field));
            params.add(value);
        }
        // With no column to write, DEFAULT VALUES inserts a row of defaults instead of an empty
        // column list.
        String sql = columns.isEmpty() ? "INSERT INTO " + getTableName() + " DEFAULT VALUES"
                : "INSERT INTO " + getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement stmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(stmt, params);
            stmt.executeUpdate();
            if (bo.usesAutoId()) {
                try (ResultSet keys = stmt.getGeneratedKeys()) {
                    // Takes the first column of the first key row; when the driver returns no key,
                    // the id stays as it was.
                    if (keys.next()) bo.setId(keys.getLong(1));
                }
            }
        }
    }

    /**
     * Writes the attributes of values that are set, and clears those it names as null
     * attributes, in the rows that match the example.
     *
     * @return the number of rows changed.
     */
    public long update(T values, T where, Connection con) throws ScheduleException, SQLException, JobException {
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // Names in nullAttributes match fields case-insensitively, so {"EMAIL"} clears the field
        // email, but only while values.email is null, because a set value is written instead.
        List<String> nulls = values.getNullAttributes() == null ? List.of() : Arrays.asList(values.getNullAttributes());
        for (Field field : BusinessObject.attributeFields(type)) {
            // The id is never written, even when the values object carries one.
            if (field.getName().equals("id")) continue;
            Object value = get(field, values);
            if (value != null) {
                assignments.add(column(field) + " = ?");
                params.add(value);
            } else if (nulls.stream().anyMatch(field.getName()::equalsIgnoreCase)) {
                assignments.add(column(field) + " = NULL");
            }
        }
        // With nothing to write it returns 0 without touching the database, even if the example
        // would match rows.
        if (assignments.isEmpty()) return 0;
        // The WHERE values go after the SET values so their order matches the placeholders; a null
        // example leaves out the WHERE clause and updates every row.
        String condition = where(where, params);
        try (PreparedStatement stmt = prepare(con, "UPDATE " + getTableName() + " SET " + String.join(", ", assignments) + condition, params)) {
            return stmt.executeUpdate();
        }
    }

    /**
     * Deletes the rows that match the example.
     *
     * @return the number of rows deleted.
     */
    public long deleteByPattern(T where, Connection con) throws SQLException {
        List<Object> params = new ArrayList<>();
        // A null or empty example yields no WHERE clause and so deletes every row of the table.
        String condition = where(where, params);
        try (PreparedStatement stmt = prepare(con, "DELETE FROM " + getTableName() + condition, params)) {
            return stmt.executeUpdate();
        }
    }

    public void delete(T where, Connection con) throws JobException, SQLException {
        // The deleted-row count is dropped.
        deleteByPattern(where, con);
    }

    /**
     * The request's connection, for the repositories that the dependency resolver creates; the
     * methods below use it.
     */
    @Inject
    protected Connection connection;

    public List<T> find(T filter) throws DbException {
        try {
            // The injected connection has to be set before any of these connection-less methods is
            // called.
            return findByPattern(filter, connection);
        } catch (SQLException e) {
            throw new DbException("Cannot read " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @throws DbException unless exactly one row matches.
     */
    public T findOne(T filter) throws DbException {
        List<T> found = find(filter);
        // Zero matches and several matches both throw, with the count in the message.
        if (found.size() != 1) throw new DbException(found.size() + " rows of " + getTableName() + " match, expected one", null);
        return found.get(0);
    }

    public void insert(T bo) throws DbException {
        try {
            insert(bo, connection);
        } catch (SQLException | ScheduleException | JobException e) {
            throw new DbException("Cannot insert into " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    public long update(T filter, T values) throws DbException {
        try {
            // The order of the arguments is swapped here: filter comes first in this method,
            // values first in update(values, where, con).
            return update(values, filter, connection);
        } catch (SQLException | ScheduleException | JobException e) {
            throw new DbException("Cannot update " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    public long delete(T filter) throws DbException {
        try {
            return deleteByPattern(filter, connection);
        } catch (SQLException e) {
            throw new DbException("Cannot delete from " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Picks the one value of an org's config.
     *
     * @return the only value, or the fallback's value when there is none.
     * @throws ConfigRuntimeException when the org has several values.
     */
    public static <T> T resolve(List<T> values, String configName, Long orgId, Supplier<T> fallback) {
        // The fallback runs only for a null or empty list: one value is returned as it is, and two
        // or more throw.
        if (values == null || values.isEmpty()) return fallback.get();
        if (values.size() > 1) {
            throw new ConfigRuntimeException("Found " + values.size() + " entries of config " + configName + " for org " + orgId + ", expected one.");
        }
        return values.get(0);
    }

    /**
     * Builds the WHERE clause of the attributes of the example that are set, its conditions and
     * alternatives, adding their values to the parameters.
     */
    protected String where(T example, List<Object> params) {
        // An example that yields no condition, including null, gives an empty string, so the
        // statement gets no WHERE.
        String conditions = conditions(example, params);
        return conditions.isEmpty() ? "" : " WHERE " + conditions;
    }

    private static String conditions(BusinessObject example, List<Object> params) {
        // Builds the AND-joined parts in a fixed order: set attributes, then extra conditions,
        // then joins, then the OR group of alternatives. Nested examples recurse into the same
        // params list, so their values land where their placeholders appear.
        if (example == null) return "";
        List<String> conditions = new ArrayList<>();
        for (Field field : BusinessObject.attributeFields(example.getClass())) {
            Object value = get(field, example);
            if (value != null) {
                conditions.add(column(field) + " = ?");
                params.add(value);
            }
        }
        // Each condition is {field, code, value}, and the code picks the SQL: 1 IS NULL, 2 IS NOT
        // NULL, 5 LIKE, 7 >=, 9 <=, 10 BETWEEN, and any other code, such as 12, an IN test.
        for (Object[] condition : example.conditions) {
            String field = (String) condition[0];
            String column = column(field);
            // Function 23 wraps the column in LOWER and 24 in UPPER; the bound value is used
            // exactly as given.
            if (Integer.valueOf(23).equals(example.fieldFunctions.get(field))) column = "LOWER(" + column + ")";
            if (Integer.valueOf(24).equals(example.fieldFunctions.get(field))) column = "UPPER(" + column + ")";
            Object value = condition[2];
            switch ((Integer) condition[1]) {
                case 2 -> conditions.add(column + " IS NOT NULL");
                case 1 -> conditions.add(column + " IS NULL");
                case 7, 9 -> {
                    conditions.add(column + ((Integer) condition[1] == 7 ? " >= ?" : " <= ?"));
                    params.add(value);
                }
                case 10 -> {
                    conditions.add(column + " BETWEEN ? AND ?");
                    // The value is the two-element array that addCriterion stores: {1, 5} gives
                    // BETWEEN ? AND ? with the params 1 then 5.
                    params.addAll(java.util.Arrays.asList((Object[]) value));
                }
                case 5 -> {
                    conditions.add(column + " LIKE ?");
                    params.add(value);
                }
                default -> {
                    // A business object value becomes a subquery on its own table. It selects the
                    // columns set in its selectPattern, or ID when there are none, and its own
                    // condition values are added to the shared list at this point.
                    if (value instanceof BusinessObject) {
                        BusinessObject sub = (BusinessObject) value;
                        List<String> selected = new ArrayList<>();
                        if (sub.selectPattern != null) {
                            for (Field f : BusinessObject.attributeFields(sub.selectPattern.getClass())) {
                                if (get(f, sub.selectPattern) != null) selected.add(column(f));
                            }
                        }
                        String subConditions = conditions(sub, params);
                        conditions.add(column + " IN (SELECT " + (selected.isEmpty() ? "ID" : String.join(", ", selected)) + " FROM "
                                + sub.getClass().getSimpleName() + (subConditions.isEmpty() ? "" : " WHERE " + subConditions) + ")");
                    } else if (((java.util.Collection<?>) value).isEmpty()) {
                        // An empty collection gives FALSE, which matches no row, instead of an
                        // empty IN list.
                        conditions.add("FALSE");
                    } else {
                        // Adds one placeholder per element: [3, 4, 5] gives IN (?, ?, ?).
                        conditions.add(column + " IN (" + String.join(", ", java.util.Collections.nCopies(((java.util.Collection<?>) value).size(), "?")) + ")");
                        params.addAll((java.util.Collection<?>) value);
                    }
                }
            }
        }
        // Each join becomes an EXISTS subquery that pairs this table's columns with the joined
        // table's columns by index, so the joined array needs at least as many entries as the own
        // one. The joined example's own conditions are ANDed inside the subquery.
        for (Object[] join : example.joins) {
            BusinessObject joined = (BusinessObject) join[0];
            String table = joined.getClass().getSimpleName();
            List<String> on = new ArrayList<>();
            for (int i = 0; i < ((String[]) join[1]).length; i++) {
                on.add(table + "." + column(((String[]) join[2])[i]) + " = " + example.getClass().getSimpleName() + "." + column(((String[]) join[1])[i]));
            }
            String joinedConditions = conditions(joined, params);
            conditions.add("EXISTS (SELECT 1 FROM " + table + " WHERE " + String.join(" AND ", on) + (joinedConditions.isEmpty() ? "" : " AND " + joinedConditions) + ")");
        }
        List<String> alternatives = new ArrayList<>();
        for (BusinessObject alternative : example.alternatives) {
            String condition = conditions(alternative, params);
            // An alternative with no condition becomes TRUE, which makes the whole OR group match
            // any row.
            alternatives.add(condition.isEmpty() ? "TRUE" : "(" + condition + ")");
        }
        if (!alternatives.isEmpty()) conditions.add("(" + String.join(" OR ", alternatives) + ")");
        return String.join(" AND ", conditions);
    }

    /**
     * @return the ORDER BY list with the field names as columns.
     * @throws SQLException for a part that is not a field of the business object with an optional ASC or DESC.
     */
    private String orderBy(String orderBy) throws SQLException {
        // The direction keeps the caller's spelling: "name desc, id" becomes "NAME" desc, "ID".
        List<String> parts = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            // Rejects more than two words, a second word other than ASC or DESC, and a first word
            // that matches no attribute name case-insensitively.
            if (words.length > 2 || words.length == 2 && !words[1].matches("(?i)ASC|DESC")
                    || BusinessObject.attributeFields(type).stream().noneMatch(field -> field.getName().equalsIgnoreCase(words[0]))) {
                throw new SQLException("Cannot sort " + getTableName() + " by " + part.trim());
            }
            parts.add(column(words[0]) + (words.length > 1 ? " " + words[1] : ""));
        }
        return String.join(", ", parts);
    }

    protected static String column(Field field) {
        return column(field.getName());
    }

    private static String column(String field) {
        // Upper-cases and double-quotes the name: createdAt gives "CREATEDAT".
        return "\"" + field.toUpperCase() + "\"";
    }

    protected static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        // Closes the statement when binding fails; on success the caller owns it and must close
        // it, as the try-with-resources callers do.
        PreparedStatement stmt = con.prepareStatement(sql);
        try {
            bind(stmt, params);
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
        return stmt;
    }

    private static void bind(PreparedStatement stmt, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            // Dates are bound as Timestamp so the time of day is kept, and enums by their name,
            // which set() turns back with Enum.valueOf.
            if (value instanceof Date) value = new Timestamp(((Date) value).getTime());
            else if (value instanceof Enum) value = ((Enum<?>) value).name();
            stmt.setObject(i + 1, value);
        }
    }

    private static Object get(Field field, Object bo) {
        try {
            return field.get(bo);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object bo, Object value) throws IllegalAccessException {
        Class<?> t = field.getType();
        // A SQL NULL leaves primitive fields unchanged, since null cannot be assigned to them.
        if (value == null) {
            if (!t.isPrimitive()) field.set(bo, null);
            return;
        }
        // Numbers are converted to the field's numeric type, so a BigDecimal 7 read into a Long
        // field becomes 7L. Timestamps become Date and text becomes an enum constant by its name;
        // any other value is assigned as it is.
        if ((t == Long.class || t == long.class) && value instanceof Number) value = ((Number) value).longValue();
        else if ((t == Integer.class || t == int.class) && value instanceof Number) value = ((Number) value).intValue();
        else if ((t == Double.class || t == double.class) && value instanceof Number) value = ((Number) value).doubleValue();
        else if (t == Date.class && value instanceof Timestamp) value = new Date(((Timestamp) value).getTime());
        else if (t.isEnum()) value = Enum.valueOf((Class) t, value.toString());
        field.set(bo, value);
    }
}
