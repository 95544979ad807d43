package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A page from outside the portal that a visitor came from, under the key of his referrer cookie.
 */
public class Referrer extends BusinessObject {

    private String referrerKey;

    private String clientAddress;

    private String userAgent;

    /**
     * Spelled "referer" as the HTTP header is; the page the visitor came from.
     */
    private String referer;

    private Date creationDate;

    /**
     * Key of the visitor's referrer cookie, under which the page is recorded.
     */
    public void setReferrerKey(String referrerKey) { this.referrerKey = referrerKey; }

    public void setClientAddress(String clientAddress) { this.clientAddress = clientAddress; }

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public void setReferer(String referer) { this.referer = referer; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
}
