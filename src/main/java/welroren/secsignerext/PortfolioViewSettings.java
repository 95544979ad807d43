/*
 * Immutable settings for one QR view of a portfolio: an enabled flag, an optional title and
 * details, and a flag for each item. The Boolean fields may hold null, and the isX accessors read
 * null as false. withChanges returns a new instance, and hasChanges compares a proposed state with
 * the current one; both take item types as a list rather than single flags.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class PortfolioViewSettings {
  
  private final Long id;
  private final Long portfolioId;
  private final Date modifiedDate;
  private final ViewSettingType viewType;
  private final Boolean enabled;
  private final Optional<String> title;
  private final Optional<String> details;
  private final Boolean generalInfoShown;
  private final Boolean signatoriesShown;
  private final Boolean actionsShown;
  private final Boolean downloadShown;
  private final Boolean shareShown;

  public PortfolioViewSettings(Long id, Long portfolioId, Date modifiedDate, ViewSettingType viewType, Boolean enabled,
                               Optional<String> title,
                               Optional<String> details, Boolean generalInfoShown, Boolean signatoriesShown,
                               Boolean actionsShown, Boolean downloadShown, Boolean shareShown) {
    this.id = id;
    this.portfolioId = portfolioId;
    this.modifiedDate = modifiedDate;
    this.viewType = viewType;
    this.enabled = enabled;
    this.generalInfoShown = generalInfoShown;
    this.signatoriesShown = signatoriesShown;
    this.actionsShown = actionsShown;
    this.downloadShown = downloadShown;
    this.shareShown = shareShown;
    this.details = details;
    this.title = title;
  }

  /**
   * Defaults for a portfolio without stored settings: no id or modified date, disabled, nothing
   * shown, and no title or details.
   */
  public PortfolioViewSettings(Long portfolioId, ViewSettingType viewType) {
    this.id = null;
    this.modifiedDate = null;
    this.portfolioId = portfolioId;
    this.viewType = viewType;
    this.enabled = Boolean.FALSE;
    this.generalInfoShown = Boolean.FALSE;
    this.signatoriesShown = Boolean.FALSE;
    this.downloadShown = Boolean.FALSE;
    this.actionsShown = Boolean.FALSE;
    this.shareShown = Boolean.FALSE;
    this.details = Optional.empty();
    this.title = Optional.empty();
  }

  public ViewSettingType getViewType() {
    return viewType;
  }

  public Date getModifiedDate() {
    return modifiedDate;
  }

  /**
   * Boolean.TRUE.equals turns both null and false into false.
   */
  public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }

  public Optional<String> getTitle() { return title; }

  public Optional<String> getDetails() { return details; }

  public boolean isGeneralInfoShown() {
    return Boolean.TRUE.equals(generalInfoShown);
  }

  public boolean isSignatoriesShown() {
    return Boolean.TRUE.equals(signatoriesShown);
  }

  public boolean isActionsShown() {
    return Boolean.TRUE.equals(actionsShown);
  }

  public boolean isDownloadShown() {
    return Boolean.TRUE.equals(downloadShown);
  }

  public boolean isShareShown() { return Boolean.TRUE.equals(shareShown); }

  public Long getId() {
    return id;
  }

  public Long getPortfolioId() {
    return portfolioId;
  }

  /**
   * The order is fixed: general info, signatories, download, share. For example, general info and
   * share enabled give [GENERAL_INFO, SHARE_PORTFOLIO_VIEW]. The actions flag has no item type and
   * is not listed.
   */
  public List<PortfolioViewItemType> getItemTypes() {
    List<PortfolioViewItemType> items = new ArrayList<>();
    if (generalInfoShown) {
      items.add(PortfolioViewItemType.GENERAL_INFO);
    }
    if (this.signatoriesShown) {
      items.add(PortfolioViewItemType.SIGNATORIES);
    }
    if (this.downloadShown) {
      items.add(PortfolioViewItemType.DOWNLOAD_DOCUMENT);
    }
    if (this.shareShown) {
      items.add(PortfolioViewItemType.SHARE_PORTFOLIO_VIEW);
    }
    return items;
  }

  /**
   * Reports a change if the enabled flag, the shown types, the title or the details differ. The
   * list comparison is order-sensitive, so [SIGNATORIES, GENERAL_INFO] against a current
   * [GENERAL_INFO, SIGNATORIES] counts as a change.
   */
  public boolean hasChanges(boolean isEnabled,
                            List<PortfolioViewItemType> typesToBeShown,
                            Optional<String> titleToBeChanged,
                            Optional<String> detailsToBeChanged) {
    List<PortfolioViewItemType> currentItemTypes = this.getItemTypes();
    return isEnabled != this.enabled
            || !currentItemTypes.equals(typesToBeShown)
            || !this.title.equals(titleToBeChanged)
            || !this.details.equals(detailsToBeChanged);
  }

  /**
   * Each flag comes from whether typesToBeShown contains the matching type, so order does not
   * matter here. id, portfolioId, modifiedDate, viewType and actionsShown are copied over
   * unchanged.
   */
  public PortfolioViewSettings withChanges(boolean isEnabled,
                                           List<PortfolioViewItemType> typesToBeShown,
                                           Optional<String> titleToBeChanged,
                                           Optional<String> detailsToBeChanged) {
    Boolean showHeaderToBeChanged = typesToBeShown.contains(PortfolioViewItemType.GENERAL_INFO);
    Boolean showSignatoriesToBeChanged = typesToBeShown.contains(PortfolioViewItemType.SIGNATORIES);
    Boolean showDownloadToBeChanged = typesToBeShown.contains(PortfolioViewItemType.DOWNLOAD_DOCUMENT);
    Boolean showShareToBeChanged = typesToBeShown.contains(PortfolioViewItemType.SHARE_PORTFOLIO_VIEW);
    return new PortfolioViewSettings(id, this.portfolioId, modifiedDate, viewType, isEnabled, titleToBeChanged,
            detailsToBeChanged, showHeaderToBeChanged, showSignatoriesToBeChanged,
            actionsShown, showDownloadToBeChanged, showShareToBeChanged);
  }
}
