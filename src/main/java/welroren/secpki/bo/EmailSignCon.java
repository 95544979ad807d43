package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A business object of the e-mail signing config (EmailSignCon).
 */
public class EmailSignCon extends BusinessObject {
}
