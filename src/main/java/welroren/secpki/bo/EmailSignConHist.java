package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A business object of the e-mail signing config (EmailSignConHist).
 */
public class EmailSignConHist extends BusinessObject {
}
