/*
 * Each getter hands back one field of the IdProfile passed to the constructor, unchanged, so a
 * null or empty profile field stays null or empty; only the common name is built from two fields.
 */
package welroren.secsignerext;

import java.util.Objects;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.user.bo.IdProfile;

/**
 * The subject fields of a user certificate, taken from the user's profile.
 */
public class CertProfileMapper {

    private final IdProfile profile;

    public CertProfileMapper(CertProfile certProfile, IdProfile profile) {
        this.profile = profile;
    }

    public String getGivenName() {
        return profile.getFirstName();
    }

    public String getSurname() {
        return profile.getLastName();
    }

    /**
     * Null when StringUtil.isBlank holds for both names; otherwise each name becomes "" when null,
     * they are joined by one space and trimmed, so first "Ana" with last null gives "Ana ", which
     * trims to "Ana".
     */
    public String getCommonName() {
        return StringUtil.isBlank(profile.getFirstName()) && StringUtil.isBlank(profile.getLastName()) ? null
                : (Objects.toString(profile.getFirstName(), "") + ' ' + Objects.toString(profile.getLastName(), "")).trim();
    }

    public String getEmail() {
        return profile.getEmailAddress();
    }

    public String getOrganization() {
        return profile.getCompanyName();
    }

    public String getOrgUnit() {
        return profile.getDepartment();
    }

    public String getLocality() {
        return profile.getCity();
    }

    public String getCountry() {
        return profile.getCountry();
    }

    public String getState() {
        return profile.getState();
    }
}
