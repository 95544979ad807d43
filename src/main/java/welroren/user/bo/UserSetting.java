/*
 * Holds one named value for a user; this class only sets userId and name and only reads value.
 */
package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A setting that a user made, by name.
 */
public class UserSetting extends BusinessObject {

    private Long userId;

    private String name;

    private String value;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
