package welroren.secsignerext;

import java.util.Locale;
import java.util.Map;

/**
 * The items that a portfolio view may show.
 */
public enum PortfolioViewItemType {
    GENERAL_INFO,
    SIGNATORIES,
    DOWNLOAD_DOCUMENT,
    SHARE_PORTFOLIO_VIEW;

    /**
     * @return the item's name and its text.
     */
    public Map<String, String> toTemplateMap(Translator translator, Locale locale) {
        // The constant's name, such as "SIGNATORIES", is also the translation key. Map.of throws
        // if the translation is null.
        return Map.of("type", name(), "name", translator.translate(name(), locale));
    }
}
