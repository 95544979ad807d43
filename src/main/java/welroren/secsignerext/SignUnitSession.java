package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Opens the server's stored sign units.
 */
public interface SignUnitSession {

    SignUnit open(SoftSignUnit unit, boolean exclusive, Connection con) throws SignUnitException;
}
