package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secsignerext.*;

/**
 * A person who may start the portal: his e-mail address, the fingerprint of his RSA key's modulus
 * and the file (in {@code secsignidportal.transferredfiles.contentdir}) of his encrypted share of
 * the master key. Rows of the portal database's table ApprovedStarter.
 */
public class ApprovedStarter extends BusinessObject {

    private String emailAddress;

    private byte[] modulusFingerprint;

    private String shareFileName;

    public String getEmailAddress() { return emailAddress; }

    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

    public void setModulusFingerprint(byte[] modulusFingerprint) { this.modulusFingerprint = modulusFingerprint; }

    public String getShareFileName() { return shareFileName; }

    public void setShareFileName(String shareFileName) { this.shareFileName = shareFileName; }

    /**
     * @return the starter with the fingerprint, or null.
     */
    public static ApprovedStarter findByModulusFingerprint(byte[] fingerprint) {
        ApprovedStarter pattern = new ApprovedStarter();
        // Only the fingerprint is set, so the search matches rows with that fingerprint; when
        // several match, the first one found is taken.
        pattern.setModulusFingerprint(fingerprint);
        List<ApprovedStarter> found = find(pattern);
        return found.isEmpty() ? null : found.get(0);
    }

    public static ApprovedStarter[] getAll() {
        // A pattern with nothing set matches every row.
        return find(new ApprovedStarter()).toArray(new ApprovedStarter[0]);
    }

    private static List<ApprovedStarter> find(ApprovedStarter pattern) {
        ConnectionPool db = MailSender.getInstance().getIdDatabase();
        // Declared outside the try so that the finally block can hand it back.
        Connection con = null;
        try {
            con = db.getConnection();
            return new BusinessLogic<>(ApprovedStarter.class).findByPattern(pattern, con);
        } catch (SQLException e) {
            // A read error is logged and answered with an empty list, so callers cannot tell it
            // from having no starters; findByModulusFingerprint then returns null.
            Log.error(e, "Cannot read the approved starters");
            return List.of();
        } finally {
            // Runs on success and on failure alike.
            db.releaseConnection(con);
        }
    }
}
