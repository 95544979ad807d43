/*
 * Holds six flags that choose which parts a portfolio download includes; each starts false, so a
 * part is left out unless its setter is called with true.
 */
package welroren.secsignerext;

/**
 * What a portfolio download holds.
 */
public class DownloadOptions {

    private boolean addDocuments;

    /**
     * Each flag is independent: setting one never changes another, so any mix of the six parts may
     * be asked for.
     */
    private boolean addSignatures;

    private boolean addVerifyReport;

    private boolean addProtocol;

    private boolean addAttachments;

    private boolean addAuditLog;

    public void setAddDocuments(boolean addDocuments) {
        this.addDocuments = addDocuments;
    }

    public void setAddSignatures(boolean addSignatures) {
        this.addSignatures = addSignatures;
    }

    public void setAddVerifyReport(boolean addVerifyReport) {
        this.addVerifyReport = addVerifyReport;
    }

    public void setAddProtocol(boolean addProtocol) {
        this.addProtocol = addProtocol;
    }

    public void setAddAttachments(boolean addAttachments) {
        this.addAttachments = addAttachments;
    }

    public void setAddAuditLog(boolean addAuditLog) {
        this.addAuditLog = addAuditLog;
    }
}
