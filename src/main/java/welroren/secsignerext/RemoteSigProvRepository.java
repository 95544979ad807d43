package welroren.secsignerext;

import welroren.secpki.bo.RemoteSigProv;

/**
 * The remote signature providers of the orgs; reached through the config services.
 */
@Implementation
public class RemoteSigProvRepository extends BusinessLogic<RemoteSigProv> {
}
