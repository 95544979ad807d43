package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.user.bo.ExternalUser;

/**
 * The external users (table ExternalUser). Deletes the data of an org's external users that have
 * been inactive for longer than the org's {@code UserConfig.delExtUserAftrIna} days.
 */
public class ExternalUserDataCleaner extends BusinessLogic<ExternalUser> {

    private final ServerContext context;

    public ExternalUserDataCleaner(ServerContext context, RepositoryAccess repository) {
        super(ExternalUser.class);
        this.context = context;
    }

    /**
     * @return whether the server allows deleting the data of external users.
     */
    public boolean isEnabled() {
        return context.getConfig().isExternalUserDataDeletionEnabled();
    }

    /**
     * Deletes the data of the schedule's org's external users that have been inactive for longer
     * than the org's period.
     */
    public void run(OrgSchedule schedule, Connection con) throws SQLException {
        // Both the org and its period are read anew on each run, from the org's UserConfig.
        Long orgId = schedule.getOrgId();
        AbstractSecSignerTask.deleteInactive(this, orgId, AbstractSecSignerTask.findUserConfig(orgId, con).getDelExtUserAftrIna(),
                "data of inactive external users", con);
    }

    /**
     * @return the org's external user of the e-mail address, created when there is none.
     */
    public ExternalUser findOrCreate(String emailAddress, Long orgId, Connection con) throws SQLException, JobException, ScheduleException {
        ExternalUser user = new ExternalUser();
        user.setOrgId(orgId);
        user.setEmailAddressSha256(java.util.HexFormat.of().formatHex(new PkceChallenge().digest(emailAddress.trim().toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        List<ExternalUser> found = findByPattern(user, con);
        // When several users share the hash, the first that findByPattern returns wins.
        if (!found.isEmpty()) return found.get(0);
        // The stored address is only trimmed and keeps its case; only the hash is lower-cased.
        user.setEmailAddress(emailAddress.trim());
        insert(user, con);
        return user;
    }

    /**
     * Links the external users of the e-mail address hash to the user.
     */
    public void linkUserId(String emailAddressSha256, Long userIdId, Connection con) throws SQLException {
        // The statement has no orgId condition, so it updates the rows of this hash in every org.
        try (PreparedStatement stmt = prepare(con, "UPDATE " + getTableName() + " SET \"USERIDID\" = ? WHERE \"EMAILADDRESSSHA256\" = ?",
                List.of(userIdId, emailAddressSha256))) {
            stmt.executeUpdate();
        }
    }

    /**
     * Maps the lower-case field names that callers pass to column names.
     */
    private static final java.util.Map<String, String> SEARCH_COLUMNS = java.util.Map.of("firstname", "firstName",
            "lastname", "lastName", "emailaddress", "emailAddress", "mobilephonenr", "mobilePhoneNr");

    /**
     * @param userIdId the user whose org is searched.
     * @return the external users of the org that the text matches at the start of one of the fields.
     */
    public List<ExternalUser> search(String text, String[] fields, String sortBy, boolean ascending, Long maxResults, Long userIdId, Connection con)
            throws SQLException, JobException {
        List<Object> params = new java.util.ArrayList<>();
        params.add(userIdId);
        // The org is that of the user's first SecSignID row, hence LIMIT 1. Parameter order must
        // follow the placeholders: the user first, then whatever UserSearchSql adds for the
        // condition, then the limit.
        String sql = "SELECT id FROM ExternalUser WHERE orgId = (SELECT orgId FROM SecSignID WHERE userIdId = ? LIMIT 1) AND "
                + UserSearchSql.condition(text, true, fields, SEARCH_COLUMNS, params)
                + UserSearchSql.order(sortBy, ascending, SEARCH_COLUMNS, "emailAddress") + " LIMIT ?";
        // Added last because LIMIT ? is the last placeholder.
        params.add(maxResults);
        List<ExternalUser> users = new java.util.ArrayList<>();
        // Each id is loaded with its own findById, so a search costs one query plus one per hit.
        try (PreparedStatement stmt = prepare(con, sql, params); java.sql.ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) users.add(findById(rs.getLong(1), con));
        }
        return users;
    }
}
