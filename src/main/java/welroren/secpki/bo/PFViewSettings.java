/*
 * Stores one portfolio's settings for a single view kind: on or off, title and details, and which
 * sections appear (general info, signatories, actions, download, share). The view kind is stored
 * as an Integer and turned into a ViewSettingType on each read. Title and details come back as
 * Optional so callers need not check null or empty text. The section flags are boxed Booleans that
 * stay null until set.
 */
package welroren.secpki.bo;

import java.util.Date;
import java.util.Optional;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ViewSettingType;

/**
 * The settings of a kind of portfolio view: whether it is shown, its title and details, and which
 * items it shows.
 */
public class PFViewSettings extends BusinessObject {

    private Long portfolioId;

    private Date modifiedDate;

    /**
     * Raw numeric code; getViewSettingType maps it, and setViewSettingType takes the code, not the
     * enum.
     */
    private Integer viewSettingType;

    /**
     * Write-only; no getter exposes the scope.
     */
    private String scope;

    /**
     * Boxed, so null means not set, distinct from false.
     */
    private Boolean enabled;

    private String title;

    private String details;

    private Boolean generalInfoShown;

    private Boolean signatoriesShown;

    private Boolean actionsShown;

    private Boolean downloadShown;

    private Boolean shareShown;

    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Converts on every call, so a code that fromValue does not know reaches callers in whatever
     * form fromValue returns for it.
     */
    public ViewSettingType getViewSettingType() {
        return ViewSettingType.fromValue(viewSettingType);
    }

    public void setViewSettingType(Integer viewSettingType) {
        this.viewSettingType = viewSettingType;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the title, none when it is empty.
     */
    public Optional<String> getTitle() {
        // Null and "" both yield Optional.empty(); a title of only spaces is kept, since isEmpty
        // does not strip whitespace.
        return Optional.ofNullable(title).filter(t -> !t.isEmpty());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the details, none when they are empty.
     */
    public Optional<String> getDetails() {
        // Same rule as getTitle: null or "" gives empty, and whitespace-only text is kept.
        return Optional.ofNullable(details).filter(d -> !d.isEmpty());
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Boolean getGeneralInfoShown() {
        return generalInfoShown;
    }

    public void setGeneralInfoShown(Boolean generalInfoShown) {
        this.generalInfoShown = generalInfoShown;
    }

    public Boolean getSignatoriesShown() {
        return signatoriesShown;
    }

    public void setSignatoriesShown(Boolean signatoriesShown) {
        this.signatoriesShown = signatoriesShown;
    }

    /**
     * Named like a boolean test but returns the boxed field, so it can return null; unboxing it in
     * a condition then throws NullPointerException.
     */
    public Boolean isActionsShown() {
        return actionsShown;
    }

    public void setActionsShown(Boolean actionsShown) {
        this.actionsShown = actionsShown;
    }

    public Boolean getDownloadShown() {
        return downloadShown;
    }

    public void setDownloadShown(Boolean downloadShown) {
        this.downloadShown = downloadShown;
    }

    public Boolean getShareShown() {
        return shareShown;
    }

    public void setShareShown(Boolean shareShown) {
        this.shareShown = shareShown;
    }
}
