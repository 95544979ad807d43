package welroren.user.bo;

/**
 * A certificate of a user, as the portal lists it among his soft keys and other certificates.
 */
public interface UserCertificate {

    String getSubjectCommonName();

    String getIssuerCommonName();

    String getHashCertificate();

    String getSerialNumber();
}
