package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The LDAP directory of an org: the connector to its server, the attribute that names a user, and
 * the attributes (separated by ';') that a user search compares.
 */
public class ExtLdapDir extends BusinessObject {

    private Long orgId;

    private Long connectorId;

    private String keyAttribute;

    /**
     * Attribute names separated by ';'. They are handed out only for purpose 14.
     */
    private String searchAttributes;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getConnectorId() {
        return connectorId;
    }

    public String getKeyAttribute() {
        return keyAttribute;
    }

    /**
     * @param purpose 14 the search for users, the only purpose that has attributes.
     * @return the attributes, or null.
     */
    public String getAttributeNames(int purpose) {
        // Any other purpose gets null, so callers must handle a null result.
        return purpose == 14 ? searchAttributes : null;
    }
}
