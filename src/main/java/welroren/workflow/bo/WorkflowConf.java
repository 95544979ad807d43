/*
 * Holds an org's workflow settings of three kinds: retention periods as nullable Integers with
 * plain getters and setters, on and off flags as nullable Booleans, and a transient map of named
 * settings. The search flags read a missing value as off. Named settings come in through
 * setProperties and are parsed on each call by getBooleanProperty, getBooleanValue and
 * getIntProperty; until setProperties runs the map is empty, so every named setting reads as false
 * or 0.
 */
package welroren.workflow.bo;

import java.util.Map;

import welroren.secsignerext.BusinessObject;

/**
 * The workflow settings of an org. The periods are in days; a period that is not above zero
 * switches its clean-up job off.
 */
public class WorkflowConf extends BusinessObject {

    private Long orgId;

    /**
     * Each period may be null, and the getters pass null through unchanged, so a caller must
     * handle null itself before comparing a period with zero.
     */
    private Integer deleteFinishedWorkflowsAfter;

    private Integer deleteUnfinishedWorkflowsAfter;

    private Integer deleteAttachmentsAfter;

    private Integer deleteLogsAfter;

    private Integer deleteBlobDataAfter;

    private Integer deleteContentDataAfter;

    private Integer deleteFilesAfter;

    private Integer deleteEntriesAfter;

    private Integer deleteArchivedEntriesAfter;

    private Boolean certValidation;

    private Boolean certRevocationCheck;

    private Boolean timestampEnabled;

    private Boolean protocolTimestampEnabled;

    private Boolean signDocuments;

    private Boolean signProtocols;

    /**
     * Null counts as off: isTenantSearchEnabled and the two search getters after it test for
     * Boolean.TRUE, so only an explicit true turns a search scope on.
     */
    private Boolean tenantSearchEnabled;

    private Boolean contingentSearchEnabled;

    private Boolean addressbookSearchEnabled;

    /**
     * The org's named workflow settings (name to value), as the loader of the config sets them.
     */
    private transient Map<String, String> properties = Map.of();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getDeleteFinishedWorkflowsAfter() {
        return deleteFinishedWorkflowsAfter;
    }

    public void setDeleteFinishedWorkflowsAfter(Integer deleteFinishedWorkflowsAfter) {
        this.deleteFinishedWorkflowsAfter = deleteFinishedWorkflowsAfter;
    }

    public Integer getDeleteUnfinishedWorkflowsAfter() {
        return deleteUnfinishedWorkflowsAfter;
    }

    public void setDeleteUnfinishedWorkflowsAfter(Integer deleteUnfinishedWorkflowsAfter) {
        this.deleteUnfinishedWorkflowsAfter = deleteUnfinishedWorkflowsAfter;
    }

    public Integer getDeleteAttachmentsAfter() {
        return deleteAttachmentsAfter;
    }

    public void setDeleteAttachmentsAfter(Integer deleteAttachmentsAfter) {
        this.deleteAttachmentsAfter = deleteAttachmentsAfter;
    }

    public Integer getDeleteLogsAfter() {
        return deleteLogsAfter;
    }

    public void setDeleteLogsAfter(Integer deleteLogsAfter) {
        this.deleteLogsAfter = deleteLogsAfter;
    }

    public Integer getDeleteBlobDataAfter() {
        return deleteBlobDataAfter;
    }

    public void setDeleteBlobDataAfter(Integer deleteBlobDataAfter) {
        this.deleteBlobDataAfter = deleteBlobDataAfter;
    }

    public Integer getDeleteContentDataAfter() {
        return deleteContentDataAfter;
    }

    public void setDeleteContentDataAfter(Integer deleteContentDataAfter) {
        this.deleteContentDataAfter = deleteContentDataAfter;
    }

    public Integer getDeleteFilesAfter() {
        return deleteFilesAfter;
    }

    public void setDeleteFilesAfter(Integer deleteFilesAfter) {
        this.deleteFilesAfter = deleteFilesAfter;
    }

    public Integer getDeleteEntriesAfter() {
        return deleteEntriesAfter;
    }

    public void setDeleteEntriesAfter(Integer deleteEntriesAfter) {
        this.deleteEntriesAfter = deleteEntriesAfter;
    }

    public Integer getDeleteArchivedEntriesAfter() {
        return deleteArchivedEntriesAfter;
    }

    public void setDeleteArchivedEntriesAfter(Integer deleteArchivedEntriesAfter) {
        this.deleteArchivedEntriesAfter = deleteArchivedEntriesAfter;
    }

    public void setCertValidation(Boolean certValidation) {
        this.certValidation = certValidation;
    }

    public void setCertRevocationCheck(Boolean certRevocationCheck) {
        this.certRevocationCheck = certRevocationCheck;
    }

    public void setTimestampEnabled(Boolean timestampEnabled) {
        this.timestampEnabled = timestampEnabled;
    }

    public void setProtocolTimestampEnabled(Boolean protocolTimestampEnabled) {
        this.protocolTimestampEnabled = protocolTimestampEnabled;
    }

    public void setSignDocuments(Boolean signDocuments) {
        this.signDocuments = signDocuments;
    }

    public void setSignProtocols(Boolean signProtocols) {
        this.signProtocols = signProtocols;
    }

    /**
     * Sets the org's named workflow settings (name to value).
     */
    public void setProperties(Map<String, String> properties) {
        // Null becomes the empty map so that the lookups in the getters below never run on null; a
        // given map is kept as it is, so later changes to it show through these getters.
        this.properties = properties == null ? Map.of() : properties;
    }

    /**
     * @return whether the named setting is "true"; false when it is not set.
     */
    public boolean getBooleanProperty(String name) {
        // Boolean.parseBoolean ignores case and gives false for null, so "TRUE" reads as true,
        // while "yes", "1" or a missing name read as false.
        return Boolean.parseBoolean(properties.get(name));
    }

    /**
     * The same as {@link #getBooleanProperty(String)}.
     */
    public boolean getBooleanValue(String name) {
        return getBooleanProperty(name);
    }

    /**
     * @return the number of the named setting; 0 when it is not set.
     */
    public int getIntProperty(String name) {
        String value = properties.get(name);
        // A missing or blank value gives 0 and surrounding spaces are trimmed, so " 15 " gives 15;
        // text that is not a whole number, such as "15d", makes Integer.parseInt throw
        // NumberFormatException.
        return value == null || value.isBlank() ? 0 : Integer.parseInt(value.trim());
    }

    public boolean isTenantSearchEnabled() {
        return Boolean.TRUE.equals(tenantSearchEnabled);
    }

    public boolean isContingentSearchEnabled() {
        return Boolean.TRUE.equals(contingentSearchEnabled);
    }

    public boolean isAddressbookSearchEnabled() {
        return Boolean.TRUE.equals(addressbookSearchEnabled);
    }
}
