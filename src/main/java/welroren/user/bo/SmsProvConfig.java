/*
 * Holds an org's SMS gateway settings as a business object: the org id, a per-message limit, a
 * change date, the credentials of the two gateways and a sender name or number. Most fields have a
 * getter and a setter; webSmsMaxSmsPerMsg and dateChanged have only setters in this class.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The SMS gateway settings of an org: the WebSMS access token and message limit, the Nexmo API
 * key and request signature secret, and the sender name or number.
 */
public class SmsProvConfig extends BusinessObject {

    private Long orgId;

    /**
     * Boxed, so null means not set; the class itself places no bound on the value.
     */
    private Long webSmsMaxSmsPerMsg;

    private Date dateChanged;

    private String webSmsAccessToken;

    private String nexmoApiKey;

    /**
     * Holds a request-signing secret, which its getter returns as stored, so it should not reach
     * logs or responses.
     */
    private String nexmoReqSigSecret;

    private String senderNameOrNmbr;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setWebSmsMaxSmsPerMsg(Long webSmsMaxSmsPerMsg) {
        this.webSmsMaxSmsPerMsg = webSmsMaxSmsPerMsg;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    public String getWebSmsAccessToken() {
        return webSmsAccessToken;
    }

    public void setWebSmsAccessToken(String webSmsAccessToken) {
        this.webSmsAccessToken = webSmsAccessToken;
    }

    public String getNexmoApiKey() {
        return nexmoApiKey;
    }

    public void setNexmoApiKey(String nexmoApiKey) {
        this.nexmoApiKey = nexmoApiKey;
    }

    public String getNexmoReqSigSecret() {
        return nexmoReqSigSecret;
    }

    public void setNexmoReqSigSecret(String nexmoReqSigSecret) {
        this.nexmoReqSigSecret = nexmoReqSigSecret;
    }

    public String getSenderNameOrNmbr() {
        return senderNameOrNmbr;
    }

    public void setSenderNameOrNmbr(String senderNameOrNmbr) {
        this.senderNameOrNmbr = senderNameOrNmbr;
    }
}
