/*
 * Issues users' soft keys in three steps. generateKeyName finds a key name not yet used on the
 * server. createSoftKey builds the RSA key pair and the certificate signed by the server's root,
 * in memory only and without writing to the database. registerSoftKey then stores the GeneratedKey
 * that createSoftKey returned as a sign unit of the user.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;

/**
 * The server's internal CA: it makes the users' soft keys, an RSA key pair of the certificate
 * profile's key length (2048 without a profile) with a certificate that the server's active root
 * soft sign unit issues, valid as long as the root's, and registers them as soft sign units of the
 * users.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
public class InternalCertificateService implements CertificateService {

    /**
     * One generator for all calls, used only for certificate serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return {@code <user>-<kind>-<n>} with the lowest n that no sign unit of the server is named.
     */
    @Override
    public String generateKeyName(String userName, int kind, Long serverId, Connection con) throws JobException, SQLException {
        // The server id goes into the pattern's org id, so names are unique per server, not
        // globally. Example: with alice-2-1 and alice-2-2 taken, the loop counts both and returns
        // alice-2-3.
        SoftSignUnit pattern = new SoftSignUnit();
        pattern.setOrgId(serverId);
        for (int n = 1; ; n++) {
            pattern.setKeyName(userName + '-' + kind + '-' + n);
            if (DaoFactory.get(SoftSignUnitRepository.class).count(pattern, con) == 0) return pattern.getKeyName();
        }
    }

    /**
     * Builds the key pair and the root-signed certificate; nothing is stored here. Throws
     * CertProfileException code 14 for an unknown profile id, and CertCreationException when the
     * root is missing or any crypto step fails.
     */
    @Override
    public GeneratedKey createSoftKey(Long certProfileId, Long csspId, Long reqId, boolean addJobToQueue, String commonName,
            String givenName, String surname, String title, String organization, String orgUnit, String email,
            String country, String state, String locality, String postalCode, String street, String pseudonym,
            String serialNumber, byte[][] altNames, String ext1, String ext2, String ext3, String ext4, String keyName,
            String keyPassword, String reserved, boolean addToPkix, Long serverId, Connection con)
            throws JobException, SQLException, SignUnitStoreException, ParseException, CertCreationException,
            CertProfileException {
        CertProfile profile = DaoFactory.getDao(CertProfileDao.class).findById(certProfileId, con);
        // A null profile id is allowed and means default settings; only a given id that finds
        // nothing is an error.
        if (certProfileId != null && profile == null) throw new CertProfileException("There is no certificate profile " + certProfileId + ".", 14);
        ActiveSoftSign active = DaoFactory.getDao(ActiveSoftSignDao.class).find(serverId, con);
        SoftSignUnit root = active == null ? null : DaoFactory.get(SoftSignUnitRepository.class).findById(active.getSignUnitId(), con);
        // Without the root's key store there is no private key to sign with, so no key can be
        // issued.
        if (root == null || root.getKeyStore() == null) throw new CertCreationException("The server " + serverId + " has no active root sign unit.", null);
        // The two arrays are parallel: the value at index i goes under the attribute type at index
        // i. The subject's RDNs follow this order, country first and e-mail last.
        ASN1ObjectIdentifier[] types = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.POSTAL_CODE, BCStyle.STREET, BCStyle.O, BCStyle.OU,
                BCStyle.T, BCStyle.GIVENNAME, BCStyle.SURNAME, BCStyle.PSEUDONYM, BCStyle.SERIALNUMBER, BCStyle.CN, BCStyle.E};
        String[] values = {country, state, locality, postalCode, street, organization, orgUnit, title, givenName, surname,
                pseudonym, serialNumber, commonName, email};
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        for (int i = 0; i < types.length; i++) {
            // Blank values are left out, so giving only commonName and email yields a subject of
            // just CN and E.
            if (!StringUtil.isBlank(values[i])) subject.addRDN(types[i], values[i]);
        }
        try {
            KeyStore.PrivateKeyEntry issuer = SoftSignUnitSession.load(root.getKeyStore(), null);
            X509Certificate issuerCert = (X509Certificate) issuer.getCertificate();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A profile without a key length also falls back to 2048 bits.
            generator.initialize(profile == null || profile.getKeyLength() == null ? 2048 : profile.getKeyLength().intValue());
            KeyPair pair = generator.generateKeyPair();
            // The serial is 63 random bits, so it is never negative and is below 2^63. Validity
            // runs from now to the end of the issuer certificate, and the certificate is signed
            // SHA256withRSA with the issuer's private key.
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuerCert,
                    new BigInteger(63, RANDOM), new Date(), issuerCert.getNotAfter(), subject.build(), pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivateKey())));
            // The private key is returned as is; registerSoftKey puts it into a key store under
            // the PIN.
            return new GeneratedKey(keyName, cert.getEncoded(), pair.getPrivate());
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            throw new CertCreationException("Cannot create the soft key " + keyName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stores the key as a soft sign unit of the user, its private key (if any) under the PIN.
     */
    @Override
    public void registerSoftKey(Long certProfileId, GeneratedKey key, Long serverId, Long userId, boolean active,
            String pin, String puk, String email, String reserved, Connection con)
            throws JobException, IOException, ParseException, CertCreationException {
        SoftSignUnit unit = new SoftSignUnit();
        unit.setOrgId(serverId);
        unit.setUserId(userId);
        unit.setCertProfileId(certProfileId);
        unit.setEmail(email);
        unit.setKeyName(key.getKeyName());
        unit.setCertificate(key.getCertificate());
        unit.setActive(active);
        try {
            // Without a private key only the certificate is stored, and the unit gets no key
            // store.
            if (key.getPrivateKey() != null) {
                unit.setKeyStore(SoftSignUnitSession.store(key.getPrivateKey(), SoftSignUnitSession.x509(key.getCertificate()), pin));
            }
            DaoFactory.get(SoftSignUnitRepository.class).insert(unit, con);
        } catch (GeneralSecurityException | SQLException | ScheduleException e) {
            // Database and scheduling failures are reported, like the crypto ones, as a
            // CertCreationException naming the key.
            throw new CertCreationException("Cannot register the soft key " + key.getKeyName() + ": " + e.getMessage(), e);
        }
    }
}
