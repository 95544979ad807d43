/*
 * Declares one call that makes sure a user has a sign unit, with a certificate made at login when
 * none exists.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.ParseException;

import welroren.secsignersigg.RequestContext;

/**
 * Makes a user certificate at login when the user has none.
 */
public interface CertificateAutoGenerator {

    /**
     * Both the user name and the user id are passed, and any failure reaches the caller as one of
     * the listed checked exceptions.
     */
    void ensureSignUnitForUser(Long serverId, String userName, Long userId, Boolean growActiveRoot,
            RequestContext authToken, InetAddress address) throws JobException, SQLException, ServiceException,
            CertProfileException, SignUnitStoreException, IOException, ParseException, CertCreationException;
}
