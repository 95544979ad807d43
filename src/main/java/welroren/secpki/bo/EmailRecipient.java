package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A business object of the e-mail signing config (EmailRecipient).
 */
public class EmailRecipient extends BusinessObject {
}
