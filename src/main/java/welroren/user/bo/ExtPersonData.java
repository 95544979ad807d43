package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A datum about the person of a SecSign ID that an external system keeps (such as its person id),
 * of a type.
 */
public class ExtPersonData extends BusinessObject {

    private Long secSignIdId;

    private Long extProfileId;

    private Long typeId;

    /**
     * The datum itself, such as an external person id. The type id says which kind of datum it is.
     */
    private String content;

    public void setSecSignIdId(Long secSignIdId) {
        this.secSignIdId = secSignIdId;
    }

    public void setExtProfileId(Long extProfileId) {
        this.extProfileId = extProfileId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getContent() {
        return content;
    }
}
