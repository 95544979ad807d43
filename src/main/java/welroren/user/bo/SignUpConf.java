package welroren.user.bo;

import java.util.List;

import welroren.secsignerext.BusinessObject;

/**
 * A sign-up configuration of an org for one use case (0 login sign-up, 1 external users): the
 * login type ids and the user groups ("a,b,gt_n" of group ids, names and group templates) that
 * new users get, and whether it is the public sign-up path.
 */
public class SignUpConf extends BusinessObject {

    private Long orgId;

    /**
     * 0 for login sign-up, 1 for external users.
     */
    private Long usecase;

    private String loginTypeIds;

    /**
     * Comma-separated, e.g. "12,Sales,gt_3" for group id 12, the group named Sales and group
     * template 3.
     */
    private String userGroupIds;

    private Long pubSignUpPath;

    /**
     * The items of the sign-up form; not stored with the config.
     */
    private transient List<SignUpItem> signUpItems;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUsecase() {
        return usecase;
    }

    public void setUsecase(Long usecase) {
        this.usecase = usecase;
    }

    public String getLoginTypeIds() {
        return loginTypeIds;
    }

    public void setLoginTypeIds(String loginTypeIds) {
        this.loginTypeIds = loginTypeIds;
    }

    public String getUserGroupIds() {
        return userGroupIds;
    }

    public void setUserGroupIds(String userGroupIds) {
        this.userGroupIds = userGroupIds;
    }

    public Long getPubSignUpPath() {
        return pubSignUpPath;
    }

    public void setPubSignUpPath(Long pubSignUpPath) {
        this.pubSignUpPath = pubSignUpPath;
    }

    /**
     * The items are transient. They must be set again after each load, or they are null.
     */
    public void setSignUpItems(List<SignUpItem> signUpItems) {
        this.signUpItems = signUpItems;
    }
}
