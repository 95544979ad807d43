package welroren.ca.certmanage.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A certificate profile: what kind of key and certificate is made for users (sign type 6: at the D-Trust CSM).
 */
public class CertProfile extends BusinessObject {

    private Integer signType;

    private Long keyLength;

    /**
     * Boxed, so it may be null, and unboxing a null throws.
     */
    public Integer getSignType() {
        return signType;
    }

    public Long getKeyLength() {
        return keyLength;
    }

}
