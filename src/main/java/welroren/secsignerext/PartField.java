package welroren.secsignerext;

/**
 * A field of a request that holds one binary part, named by its key.
 */
public abstract class PartField {

    private final String key;

    protected PartField(String key) {
        this.key = key;
    }

    /**
     * Returns the field itself, so a field is its own descriptor.
     */
    public PartField getDescriptor() {
        return this;
    }

    public String getKey() {
        return key;
    }
}
