package welroren.user.bo;

import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.BusinessObject;

/**
 * The profile of a user, with a flag for each field that tells whether others may see it.
 */
public class IdProfile extends BusinessObject implements ProfileData {

    private Long orgId;

    private Long userIdId;

    /**
     * The external LDAP directory that the profile comes from, if any.
     */
    private Long extLdapDirId;

    private String emailAddress;

    private String title;

    private String firstName;

    private String lastName;

    private String department;

    private String companyName;

    private String country;

    private String state;

    private String city;

    private String zipCode;

    private String address1;

    /**
     * Each ...Public flag belongs to the field of the same name. The address fields (country to
     * address1) have no flag.
     */
    private Boolean emailAddressPublic;

    private Boolean titlePublic;

    private Boolean firstNamePublic;

    private Boolean lastNamePublic;

    private Boolean departmentPublic;

    private Boolean companyNamePublic;

    /**
     * When the user was last active.
     */
    private Date lastActivity;

    /**
     * The SecSign ID of the user, set by the service that loads the profile.
     */
    private transient SecSignID secSignId;

    /**
     * The object GUID of the user in an Active Directory, for profiles found there.
     */
    private String adObjectGUID;

    /**
     * orgId has only a setter in this class.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getExtLdapDirId() {
        return extLdapDirId;
    }

    /**
     * Transient, so it is not stored. It is null until the loading service sets it.
     */
    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDepartment() {
        return department;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * These flags are returned as stored and may be null. Only Boolean.TRUE.equals(...) tells that
     * a flag is set; unboxing a null flag throws.
     */
    public Boolean getEmailAddressPublic() {
        return emailAddressPublic;
    }

    public Boolean getTitlePublic() {
        return titlePublic;
    }

    public Boolean getFirstNamePublic() {
        return firstNamePublic;
    }

    public Boolean getLastNamePublic() {
        return lastNamePublic;
    }

    public Boolean getDepartmentPublic() {
        return departmentPublic;
    }

    public Boolean getCompanyNamePublic() {
        return companyNamePublic;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAddress1() {
        return address1;
    }

    /**
     * Null unless the profile was found in an Active Directory.
     */
    public String getAdObjectGUID() {
        return adObjectGUID;
    }
}
