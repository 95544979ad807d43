package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.user.bo.AllSecSignIDUse;

/**
 * The SecSign ID users of the orgs with their profiles (tables SecSignID and IdProfile).
 */
public class AllSecSignIDUseDao {

    /**
     * The field names of the search and the sort, mapped to their columns.
     */
    private static final Map<String, String> COLUMNS = Map.of("username", "s.secSignId", "firstname", "p.firstName",
            "lastname", "p.lastName", "emailaddress", "p.emailAddress");

    /**
     * @param userIdId the user whose org is searched.
     * @return the users of the org that the text matches in one of the fields.
     */
    public List<AllSecSignIDUse> search(String text, boolean startsWith, String[] fields, String sortBy, boolean ascending, Long maxResults,
            Long userIdId, Connection con) throws SQLException {
        List<Object> params = new ArrayList<>();
        // Bound first, because its placeholder comes first in the SQL. The condition then adds its
        // own values, and the limit comes last.
        params.add(userIdId);
        // The subquery takes the caller's org, and LIMIT 1 keeps it to one row. A caller with no
        // SecSignID row gives NULL, which matches no user.
        String sql = "SELECT s.secSignId, s.userIdId, p.emailAddress FROM SecSignID s LEFT JOIN IdProfile p ON p.userIdId = s.userIdId"
                + " WHERE s.orgId = (SELECT orgId FROM SecSignID WHERE userIdId = ? LIMIT 1) AND "
                + UserSearchSql.condition(text, startsWith, fields, COLUMNS, params)
                + UserSearchSql.order(sortBy, ascending, COLUMNS, "s.secSignId") + " LIMIT ?";
        params.add(maxResults);
        List<AllSecSignIDUse> users = new ArrayList<>();
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            // JDBC parameters count from 1.
            for (int i = 0; i < params.size(); i++) stmt.setObject(i + 1, params.get(i));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) users.add(new AllSecSignIDUse(rs.getString(1), rs.getLong(2), rs.getString(3)));
            }
        }
        return users;
    }
}
