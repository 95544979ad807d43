/*
 * Builds the data for the form that edits both QR views of a portfolio. It holds every item type
 * with its translated labels, the types each view currently shows, and each view's title, details
 * and enabled flag.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class PortfolioViewData {
  public static Map<String, Object> toTemplateData(PortfolioViewSettings portfolioViewSettingsInternal,
                                            PortfolioViewSettings portfolioViewSettingsPublic,
                                            Translator translator, Locale locale) {
    // One map per PortfolioViewItemType constant, in declaration order, so the form lists every
    // type even when neither view shows it.
    List<Map<String, String>> portfolioViewItemTypes = Arrays.stream(PortfolioViewItemType.values())
            .map(t -> t.toTemplateMap(translator, locale))
            .collect(Collectors.toList());

    Map<String, Object> templateData = new HashMap<String, Object>();
    templateData.put("portfolio_view_item_types", portfolioViewItemTypes);
    // getItemTypes covers only general info, signatories, download and share; the actions flag
    // does not appear in these lists.
    templateData.put("internal_portfolio_view_items", portfolioViewSettingsInternal.getItemTypes());
    templateData.put("public_portfolio_view_items", portfolioViewSettingsPublic.getItemTypes());
    // An absent title or details becomes an empty string, so the template always receives a String
    // for these keys.
    templateData.put("title_public_view", portfolioViewSettingsPublic.getTitle().orElse(""));
    templateData.put("details_public_view", portfolioViewSettingsPublic.getDetails().orElse(""));
    templateData.put("public_accessible", portfolioViewSettingsPublic.isEnabled());
    templateData.put("title_internal_view", portfolioViewSettingsInternal.getTitle().orElse(""));
    templateData.put("details_internal_view", portfolioViewSettingsInternal.getDetails().orElse(""));
    templateData.put("internal_accessible", portfolioViewSettingsInternal.isEnabled());
    return templateData;
  }
}
