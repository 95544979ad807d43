package welroren.secsignerext;

import java.util.StringJoiner;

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

    /**
     * @return the fields that are set and the further (name, encoded value) pairs whose value is not
     * null, as form fields (the values are encoded already).
     */
    String toForm(String... more) {
        // The array alternates name and value, so it must have even length. The same holds for
        // more; an odd count throws ArrayIndexOutOfBoundsException at list[i + 1].
        String[] fields = {"givenName", givenName, "email", email, "organization", organization, "orgUnit", orgUnit,
                "locality", locality, "country", country, "state", state, "surname", surname, "commonName", commonName};
        StringJoiner form = new StringJoiner("&");
        for (String[] list : new String[][] {fields, more}) {
            for (int i = 0; i < list.length; i += 2) {
                // Null values are dropped, but empty strings stay as "name=". Nothing is encoded
                // here. Example: givenName "Ana", email null, more {"reqId", "7"} give
                // "givenName=Ana&reqId=7".
                if (list[i + 1] != null) form.add(list[i] + '=' + list[i + 1]);
            }
        }
        return form.toString();
    }
}
