package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A field of the form of a sign-up configuration, in its column.
 */
public class SignUpItem extends BusinessObject {

    private Long signUpConfId;

    private String name;

    private Long columnIndex;

    /**
     * The attribute that a query sorts by; not stored.
     */
    private transient String sortOrder;

    public SignUpItem() {
    }

    /**
     * The column index is boxed. signUpConfId stays null until setSignUpConfId is called.
     */
    public SignUpItem(String name, long columnIndex) {
        this.name = name;
        this.columnIndex = columnIndex;
    }

    public void setSignUpConfId(Long signUpConfId) {
        this.signUpConfId = signUpConfId;
    }

    public Long getColumnIndex() {
        return columnIndex;
    }

    /**
     * Transient: it holds only for a query and is not stored.
     */
    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
