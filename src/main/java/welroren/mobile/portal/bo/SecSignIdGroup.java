package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A group of SecSign IDs that its owner made to address them together.
 */
public class SecSignIdGroup extends BusinessObject {

    private String owner;

    private String name;

    /**
     * Members as plain SecSign IDs; transient, so they are lost on Java serialization and null
     * until set.
     */
    private transient String[] members;

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String[] getMembers() { return members; }

    public void setMembers(String[] members) { this.members = members; }
}
