package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A business object of the e-mail signing config (EmailPart).
 */
public class EmailPart extends BusinessObject {
}
