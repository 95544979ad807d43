package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A SecSign ID: the name a user logs in with, his password and the kind of user he is.
 */
public class SecSignID extends BusinessObject {

    private Long orgId;

    /**
     * The user that the SecSign ID belongs to.
     */
    private Long userIdId;

    /**
     * The SecSign ID's name.
     */
    private String secSignId;

    /**
     * The password hash, see {@code PasswordChecker}.
     */
    private String password;

    /**
     * The kind of user, which the REST resources allow or refuse.
     */
    private Integer userTypeId;

    /**
     * The external profile of the SecSign ID, or null.
     */
    private Long extProfileId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    /**
     * getValue, getIdName, getSecSignId and asString all return this same name.
     */
    public String getValue() {
        return secSignId;
    }

    public String getIdName() {
        return secSignId;
    }

    public String getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Boxed, so it may be null, and unboxing it into an int throws.
     */
    public Integer getUserTypeId() {
        return userTypeId;
    }

    public void setUserTypeId(Integer userTypeId) {
        this.userTypeId = userTypeId;
    }

    /**
     * @return the SecSign ID's name.
     */
    public String asString() {
        return secSignId;
    }

    public Long getExtProfileId() {
        return extProfileId;
    }

    /**
     * @return the user that the SecSign ID belongs to, as the pages name it.
     */
    public Long getUserId() {
        // Returns the same value as getUserIdId, so both must follow any change to the field.
        return userIdId;
    }
}
