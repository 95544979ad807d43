package welroren.user.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Pin;

/**
 * A user of an org.
 */
public class UserId extends BusinessObject {

    private Long orgId;

    /**
     * The kind of user: 4 an external account with a PIN, 17 a SecSign ID, else a person.
     */
    private Integer userIdTypeId;

    private Long personId;

    /**
     * pin and person are transient: they are not stored with the user and are null until set.
     */
    private transient Pin pin;

    private transient Person person;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The same as {@link #getId()}.
     */
    public Long getUserIdId() {
        return getId();
    }

    /**
     * Boxed, so it may be null. Check for null before comparing with 4 or 17.
     */
    public Integer getUserIdTypeId() {
        return userIdTypeId;
    }

    public Long getPersonId() {
        return personId;
    }

    public Pin getPin() {
        return pin;
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }

    public void setPerson(Person person) {
        this.person = person;
    }
}
