package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.FidoCredential;
import welroren.secsignerext.*;

/**
 * Reads the users' FIDO credentials (table FidoCredential).
 */
public class FidoCredentialDao extends BusinessLogic<FidoCredential> {

    public FidoCredentialDao(MailSender hub, BaseSession caller) {
        super(FidoCredential.class);
    }

    /**
     * @return the credential of the id, or null.
     */
    public FidoCredential findCredential(Long id, Connection con) throws SQLException {
        FidoCredential pattern = new FidoCredential();
        pattern.setId(id);
        // A null id skips the query, so findCredential returns null for it. When several rows
        // match, only the first is returned.
        java.util.List<FidoCredential> found = id == null ? java.util.List.of() : findByPattern(pattern, con);
        return found.isEmpty() ? null : found.get(0);
    }
}
