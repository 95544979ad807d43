package welroren.ca.certmanage.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A user certificate on a smart card.
 */
public class SmartcardUserCrt extends BusinessObject {

}
