package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The user settings of an org. The periods are in days; a period that is not set or not above
 * zero switches its clean-up job off.
 */
public class UserConfig extends BusinessObject {

    private Long orgId;

    /**
     * Delete the profile data of SecSign ID users inactive for longer than this.
     */
    private Integer delProfileAftrIna;

    /**
     * Delete the data of external users inactive for longer than this.
     */
    private Integer delExtUserAftrIna;

    /**
     * Lock users inactive for longer than this.
     */
    private Integer lockAfterInactive;

    /**
     * Delete usage history older than this.
     */
    private Integer dltUsageHistOlder;

    /**
     * Delete transaction history older than this.
     */
    private Integer dltTransHistOlder;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Null, 0 and negative values all switch the job off; 0 does not mean "at once". E.g. 30
     * deletes profiles inactive for over 30 days.
     */
    public Integer getDelProfileAftrIna() {
        return delProfileAftrIna;
    }

    public void setDelProfileAftrIna(Integer delProfileAftrIna) {
        this.delProfileAftrIna = delProfileAftrIna;
    }

    public Integer getDelExtUserAftrIna() {
        return delExtUserAftrIna;
    }

    public void setDelExtUserAftrIna(Integer delExtUserAftrIna) {
        this.delExtUserAftrIna = delExtUserAftrIna;
    }

    public Integer getLockAfterInactive() {
        return lockAfterInactive;
    }

    public void setLockAfterInactive(Integer lockAfterInactive) {
        this.lockAfterInactive = lockAfterInactive;
    }

    /**
     * The history periods count from an entry's age. The other three count from a user's
     * inactivity.
     */
    public Integer getDltUsageHistOlder() {
        return dltUsageHistOlder;
    }

    public void setDltUsageHistOlder(Integer dltUsageHistOlder) {
        this.dltUsageHistOlder = dltUsageHistOlder;
    }

    public Integer getDltTransHistOlder() {
        return dltTransHistOlder;
    }

    public void setDltTransHistOlder(Integer dltTransHistOlder) {
        this.dltTransHistOlder = dltTransHistOlder;
    }
}
