/*
 * Wraps one status entry of an authenticator's FIDO metadata as a JSON object and reads each
 * property from it on demand; each getter returns whatever getString gives for a missing key.
 * Reports sort by their effective date.
 */
package welroren.secsignersigg;

import welroren.secsignerext.*;

/**
 * A status of an authenticator model in the FIDO metadata (such as its certification), ordered by its effective date.
 */
public class StatusReport implements Comparable<StatusReport> {

    final JsonObject report;

    StatusReport(JsonObject report) {
        this.report = report;
    }

    public String getAuthenticatorStatus() {
        return report.getString("status");
    }

    public String getEffectiveDate() {
        return report.getString("effectiveDate");
    }

    public String getAuthenticatorVersion() {
        return report.getString("authenticatorVersion");
    }

    public String getCertificate() {
        return report.getString("certificate");
    }

    public String getUrl() {
        return report.getString("url");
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

    @Override
    public int compareTo(StatusReport other) {
        // Compares the dates as plain text; String.valueOf turns a missing date into "null", so,
        // for example, 2020-01-01 sorts before it because the digit 2 precedes the letter n.
        return String.valueOf(getEffectiveDate()).compareTo(String.valueOf(other.getEffectiveDate()));
    }
}
