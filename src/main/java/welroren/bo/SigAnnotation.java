/*
 * Holds an org id and two images as byte arrays, which the accessors pass in and out by reference
 * with no copy, so callers share the arrays.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signature annotation of an org.
 */
public class SigAnnotation extends BusinessObject {

    private Long orgId;

    private byte[] signerIconImg;

    private byte[] backgroundImg;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Accessor names use Image where the fields use Img.
     */
    public byte[] getSignerIconImage() {
        return signerIconImg;
    }

    public void setSignerIconImage(byte[] signerIconImg) {
        this.signerIconImg = signerIconImg;
    }

    public byte[] getBackgroundImage() {
        return backgroundImg;
    }

    public void setBackgroundImage(byte[] backgroundImg) {
        this.backgroundImg = backgroundImg;
    }
}
