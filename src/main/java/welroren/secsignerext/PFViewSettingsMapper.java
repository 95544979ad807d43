/*
 * Converts between the stored PFViewSettings record and the immutable PortfolioViewSettings used
 * by the view code, copying field by field in both directions.
 */
package welroren.secsignerext;

import welroren.secpki.bo.PFViewSettings;

public class PFViewSettingsMapper {
  /**
   * The argument order must match the twelve-parameter PortfolioViewSettings constructor exactly,
   * because several neighbouring parameters share a type and a swap would still compile; the
   * actions flag is read through isActionsShown while the other flags use getters.
   */
  public static PortfolioViewSettings fromPFViewSettings(PFViewSettings pfViewSettings) {
    return new PortfolioViewSettings(
        pfViewSettings.getId(),
        pfViewSettings.getPortfolioId(),
        pfViewSettings.getModifiedDate(),
        pfViewSettings.getViewSettingType(),
        pfViewSettings.getEnabled(),
        pfViewSettings.getTitle(),
        pfViewSettings.getDetails(),
        pfViewSettings.getGeneralInfoShown(),
        pfViewSettings.getSignatoriesShown(),
        pfViewSettings.isActionsShown(),
        pfViewSettings.getDownloadShown(),
        pfViewSettings.getShareShown()
    );
  }

  public static PFViewSettings toPFViewSettings(PortfolioViewSettings portfolioViewSettings) {
    PFViewSettings bo = new PFViewSettings();
    bo.setId(portfolioViewSettings.getId());
    bo.setPortfolioId(portfolioViewSettings.getPortfolioId());
    bo.setModifiedDate(portfolioViewSettings.getModifiedDate());
    // The view type is stored by its enum value rather than its name.
    bo.setViewSettingType(portfolioViewSettings.getViewType().getValue());
    // Every record written through this mapper gets the scope "TEMPLATE"; PortfolioViewSettings
    // has no scope of its own to copy.
    bo.setScope("TEMPLATE");
    bo.setEnabled(portfolioViewSettings.isEnabled());
    bo.setGeneralInfoShown(portfolioViewSettings.isGeneralInfoShown());
    bo.setSignatoriesShown(portfolioViewSettings.isSignatoriesShown());
    bo.setActionsShown(portfolioViewSettings.isActionsShown());
    bo.setDownloadShown(portfolioViewSettings.isDownloadShown());
    bo.setShareShown(portfolioViewSettings.isShareShown());
    // An absent title or details is written as an empty string, so this path never stores null for
    // either field.
    bo.setTitle(portfolioViewSettings.getTitle().orElse(""));
    bo.setDetails(portfolioViewSettings.getDetails().orElse(""));
    return bo;
  }
}
