package welroren.secsignerext;

import java.util.List;
import java.util.Map;

/**
 * Builds the conditions of the searches for users by text: the search fields that the table has,
 * each one compared case-insensitively with the text at its start or anywhere.
 */
final class UserSearchSql {

    private UserSearchSql() {
    }

    /**
     * @param columns the columns by lower-case field name; fields without a column are not searched.
     * @return {@code (col LIKE ? OR ...)}, its parameters added.
     */
    static String condition(String text, boolean startsWith, String[] fields, Map<String, String> columns, List<Object> params) {
        // Starting with FALSE lets every field add its own "OR"; with no searchable field the
        // condition is (FALSE) and matches no row.
        StringBuilder sql = new StringBuilder("(FALSE");
        // % and _ are escaped with a backslash so they match themselves. For example, "A_b" with
        // startsWith false gives "%a\_b%".
        String pattern = (startsWith ? "" : "%") + text.toLowerCase().replace("%", "\\%").replace("_", "\\_") + "%";
        for (String field : fields) {
            String column = columns.get(field.toLowerCase());
            if (column == null) continue;
            // Only the mapped column name goes into the SQL; the caller's field name never does.
            sql.append(" OR LOWER(").append(column).append(") LIKE ?");
            // Each placeholder takes the same pattern, so params grows by one per searched field.
            params.add(pattern);
        }
        return sql.append(')').toString();
    }

    /**
     * @return the ORDER BY of the sort field, or the fallback when the table has no such column.
     */
    static String order(String sortBy, boolean ascending, Map<String, String> columns, String fallback) {
        // A sort field that is null or unknown gets the fallback, so sortBy itself never reaches
        // the SQL.
        String column = sortBy == null ? null : columns.get(sortBy.toLowerCase());
        return " ORDER BY " + (column == null ? fallback : column) + (ascending ? " ASC" : " DESC");
    }
}
