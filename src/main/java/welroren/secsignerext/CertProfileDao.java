package welroren.secsignerext;

import welroren.ca.certmanage.bo.CertProfile;

/**
 * The certificate profiles.
 */
public class CertProfileDao extends BusinessLogic<CertProfile> {
}
