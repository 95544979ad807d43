package welroren.secsignerext;

/**
 * The subject of a certificate that is asked for at a CA.
 */
public class CertRequest {

    private String givenName;
    private String email;
    private String organization;
    private String orgUnit;
    private String locality;
    private String country;
    private String state;
    private String surname;
    private String commonName;

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }
}
