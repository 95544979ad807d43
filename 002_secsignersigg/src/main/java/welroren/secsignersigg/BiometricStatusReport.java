package welroren.secsignersigg;

import welroren.secsignerext.*;

/**
 * A certification of the biometric component of an authenticator model in the FIDO metadata.
 */
public class BiometricStatusReport {

    private final JsonObject report;

    BiometricStatusReport(JsonObject report) {
        this.report = report;
    }

    public String getCertLevel() {
        return report.getString("certLevel");
    }

    public String getEffectiveDate() {
        return report.getString("effectiveDate");
    }

    public String getModality() {
        return report.getString("modality");
    }

    public String getCertificationDescriptor() {
        return report.getString("certificationDescriptor");
    }

    public String getCertificateNumber() {
        return report.getString("certificateNumber");
    }

    public String getCertificationPolicyVersion() {
        return report.getString("certificationPolicyVersion");
    }

    public String getCertificationRequirementsVersion() {
        return report.getString("certificationRequirementsVersion");
    }
}
