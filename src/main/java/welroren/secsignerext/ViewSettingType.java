package welroren.secsignerext;

/**
 * The kinds of portfolio view settings, stored by their value.
 */
public enum ViewSettingType {
    /**
     * The values are stored, so a kind must keep its number. Reordering the constants does no
     * harm.
     */
    QRCODE_INTERNAL_VIEW(1),
    QRCODE_PUBLIC_VIEW(2);

    private final int value;

    ViewSettingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the kind of the stored value, or null.
     */
    public static ViewSettingType fromValue(Integer value) {
        for (ViewSettingType type : values()) {
            // The null check must come first: comparing with int unboxes value. An unknown value
            // also gives null.
            if (value != null && type.value == value) return type;
        }
        return null;
    }
}
