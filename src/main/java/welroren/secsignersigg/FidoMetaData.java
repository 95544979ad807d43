package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.*;

/**
 * The FIDO metadata of one authenticator model: its entry of the metadata BLOB, its status
 * reports and the certification levels that they give it.
 */
public class FidoMetaData {

    private final JsonObject entry;

    private final List<StatusReport> statusReports = new ArrayList<>();

    private List<BiometricStatusReport> biometricStatusReports;

    public FidoMetaData(JsonObject entry) {
        this.entry = entry;
        JsonArray reports = entry.getArray("statusReports");
        // A missing statusReports array leaves the list empty rather than null, so every
        // certification check then returns false.
        for (int i = 0; reports != null && i < reports.size(); i++) statusReports.add(new StatusReport(reports.get(i)));
        JsonArray biometric = entry.getArray("biometricStatusReports");
        // Unlike the status reports, a missing biometric array leaves the field null, and
        // getBiometricStatusReports passes that null on.
        if (biometric != null) {
            biometricStatusReports = new ArrayList<>();
            for (int i = 0; i < biometric.size(); i++) biometricStatusReports.add(new BiometricStatusReport(biometric.get(i)));
        }
    }

    /**
     * Each call wraps the same JSON entry in a new MetaDataEntry.
     */
    public MetaDataEntry getEntry() {
        return new MetaDataEntry(entry);
    }

    public String getRogueListURL() {
        return entry.getString("rogueListURL");
    }

    public String getRogueListHash() {
        return entry.getString("rogueListHash");
    }

    public List<StatusReport> getStatusReports() {
        return statusReports;
    }

    /**
     * @return the biometric certifications, or null when the entry has none.
     */
    public List<BiometricStatusReport> getBiometricStatusReports() {
        return biometricStatusReports;
    }

    /**
     * @return whether a status report gives the model a FIDO certification (of any level).
     */
    public boolean isCertLevelAny() {
        // String.valueOf turns a missing status into "null", so a report without a status never
        // counts as certified.
        return statusReports.stream().anyMatch(report -> String.valueOf(report.getAuthenticatorStatus()).startsWith("FIDO_CERTIFIED"));
    }

    public boolean isCertLevelL1() {
        return hasStatus("FIDO_CERTIFIED_L1");
    }

    public boolean isCertLevelL1Plus() {
        return hasStatus("FIDO_CERTIFIED_L1plus");
    }

    public boolean isCertLevelL2() {
        return hasStatus("FIDO_CERTIFIED_L2");
    }

    public boolean isCertLevelL2Plus() {
        return hasStatus("FIDO_CERTIFIED_L2plus");
    }

    public boolean isCertLevelL3() {
        return hasStatus("FIDO_CERTIFIED_L3");
    }

    public boolean isCertLevelL3Plus() {
        return hasStatus("FIDO_CERTIFIED_L3plus");
    }

    private boolean hasStatus(String status) {
        // equals is called on the level constant, so a report with a null status simply does not
        // match. The comparison is case-sensitive.
        return statusReports.stream().anyMatch(report -> status.equals(report.getAuthenticatorStatus()));
    }
}
