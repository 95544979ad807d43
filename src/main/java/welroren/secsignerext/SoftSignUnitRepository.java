package welroren.secsignerext;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The soft sign units of the orgs.
 */
public class SoftSignUnitRepository extends BusinessLogic<SoftSignUnit> {
}
