/*
 * Declares the internal CA's work on users' soft keys: naming a key, creating it, then registering
 * it for a user. registerSoftKey takes the GeneratedKey that createSoftKey returns, so a key is
 * created before it is registered.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * The server's internal CA: it makes and registers the soft keys of the users.
 */
public interface CertificateService {

    /**
     * Like the other two methods, this takes the caller's JDBC Connection.
     */
    String generateKeyName(String userName, int kind, Long serverId, Connection con) throws JobException, SQLException;

    /**
     * The subject fields are all Strings passed by position, so the compiler cannot catch two
     * swapped arguments.
     */
    GeneratedKey createSoftKey(Long certProfileId, Long csspId, Long reqId, boolean addJobToQueue, String commonName,
            String givenName, String surname, String title, String organization, String orgUnit, String email,
            String country, String state, String locality, String postalCode, String street, String pseudonym,
            String serialNumber, byte[][] altNames, String ext1, String ext2, String ext3, String ext4, String keyName,
            String keyPassword, String reserved, boolean addToPkix, Long serverId, Connection con)
            throws JobException, SQLException, SignUnitStoreException, ParseException, CertCreationException,
            CertProfileException;

    /**
     * Binds the created key to a server and user, with its PIN, PUK and active flag.
     */
    void registerSoftKey(Long certProfileId, GeneratedKey key, Long serverId, Long userId, boolean active,
            String pin, String puk, String email, String reserved, Connection con)
            throws JobException, IOException, ParseException, CertCreationException;
}
