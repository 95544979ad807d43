package welroren.secsignerext;

import java.util.Locale;

/**
 * Gives the text of a message code in a language. The catalogue of the texts is not part of this
 * code, so a code stands for its own text.
 */
public class Translator {

    /**
     * Gives the code unchanged; the locale is ignored.
     */
    public String translate(String code, Locale locale) {
        return code;
    }
}
