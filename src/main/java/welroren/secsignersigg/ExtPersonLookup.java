package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secsignerext.*;
import welroren.user.bo.ExtPersonData;

/**
 * Reads the external data of the SecSign IDs' persons (table ExtPersonData).
 */
public class ExtPersonLookup extends BusinessLogic<ExtPersonData> {

    public ExtPersonLookup(MailSender hub, BaseSession caller) {
        super(ExtPersonData.class);
    }

    /**
     * @param extProfileId the external profile of the SecSign ID, or null for any
     * @return the datum of the type, or null when there is none.
     */
    public ExtPersonData findExtPersonData(Long secSignIdId, Long extProfileId, long type, Connection con) throws SQLException {
        ExtPersonData pattern = new ExtPersonData();
        pattern.setSecSignIdId(secSignIdId);
        pattern.setExtProfileId(extProfileId);
        pattern.setTypeId(type);
        // When several rows match the pattern, only the first entry of the list from findByPattern
        // is returned and the others are ignored.
        List<ExtPersonData> found = findByPattern(pattern, con);
        return found.isEmpty() ? null : found.get(0);
    }
}
