package welroren.dave.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A name attribute (such as the common name) of the subject of a certificate of a
 * certificate+OCSP data set.
 */
public class UsrCrtNameAttr extends BusinessObject {

    /**
     * Together with certSerialNumber, this names the CertOcspResp row that the attribute belongs
     * to.
     */
    private Long ocspCertIDIssuerId;

    private String certSerialNumber;

    /**
     * The kind of attribute.
     */
    private Long typeId;

    /**
     * The OID of the attribute, or null.
     */
    private String oid;

    private String value;

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }
}
