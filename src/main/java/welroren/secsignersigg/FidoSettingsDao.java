package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;
import welroren.secsignerext.*;

/**
 * Reads and writes the FIDO settings of the servers (table FidoSettings).
 */
public class FidoSettingsDao extends BusinessLogic<FidoSettings> {

    public FidoSettingsDao(MailSender hub, BaseSession caller) {
        super(FidoSettings.class);
    }

    /**
     * @return the server's settings; new ones (the metadata updated on the BLOB's next update
     *         date) when it has none yet.
     */
    public FidoSettings load(Long serverId, Connection con) throws SQLException {
        FidoSettings pattern = new FidoSettings();
        pattern.setServerId(serverId);
        List<FidoSettings> found = findByPattern(pattern, con);
        if (!found.isEmpty()) return found.get(0);
        // The new settings carry only the server id and this interval. They have no id, so save
        // inserts them as a new row.
        pattern.setMdUpdateInterval(0L);
        return pattern;
    }

    public void save(FidoSettings settings, Connection con) throws SQLException, JobException, ScheduleException {
        // A null id marks settings that are not yet stored. Any other id updates the row with that
        // id.
        if (settings.getId() == null) {
            insert(settings, con);
        } else {
            FidoSettings where = new FidoSettings();
            where.setId(settings.getId());
            update(settings, where, con);
        }
    }
}
