package welroren.secsignersigg;

import welroren.secsignerext.*;

/**
 * A certification of the biometric component of an authenticator model in the FIDO metadata: its
 * dates and certification read like a {@link StatusReport}'s.
 */
public class BiometricStatusReport extends StatusReport {

    BiometricStatusReport(JsonObject report) {
        // The JSON object is handed to StatusReport, and the getters below read from it.
        super(report);
    }

    public String getCertLevel() {
        return report.getString("certLevel");
    }

    public String getModality() {
        return report.getString("modality");
    }
}
