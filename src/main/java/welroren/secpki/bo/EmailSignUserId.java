package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A business object of the e-mail signing config (EmailSignUserId).
 */
public class EmailSignUserId extends BusinessObject {
}
