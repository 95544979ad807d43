/*
 * Keeps the list of allowed authenticator AAGUIDs for each server id. loadAllowed collects the
 * AAGUID of every row found by a pattern holding only the server id. saveAllowed rewrites the
 * server's set by deleting its rows before inserting one row per list entry.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.AllowedAaguid;
import welroren.secsignerext.*;

/**
 * The authenticator models (AAGUIDs) that the servers allow (table AllowedAaguid).
 */
public class AllowedAaguidDao extends BusinessLogic<AllowedAaguid> {

    public AllowedAaguidDao(MailSender hub, BaseSession caller) {
        super(AllowedAaguid.class);
    }

    public List<String> loadAllowed(Long serverId, Connection con) throws SQLException {
        AllowedAaguid pattern = new AllowedAaguid();
        pattern.setServerId(serverId);
        List<String> aaguids = new ArrayList<>();
        for (AllowedAaguid allowed : findByPattern(pattern, con)) aaguids.add(allowed.getAaguid());
        return aaguids;
    }

    /**
     * Replaces the server's allowed AAGUIDs by the list.
     */
    public void saveAllowed(Long serverId, List<String> aaguids, Connection con) throws SQLException, JobException, ScheduleException {
        AllowedAaguid pattern = new AllowedAaguid();
        pattern.setServerId(serverId);
        // Deleting first makes the new list the whole set. An empty list leaves the server with no
        // allowed AAGUIDs, and each entry is inserted in list order, duplicates included.
        deleteByPattern(pattern, con);
        for (String aaguid : aaguids) {
            AllowedAaguid allowed = new AllowedAaguid();
            allowed.setServerId(serverId);
            allowed.setAaguid(aaguid);
            insert(allowed, con);
        }
    }
}
