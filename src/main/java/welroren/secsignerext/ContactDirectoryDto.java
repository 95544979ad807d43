package welroren.secsignerext;

/**
 * An address book as the REST resources show and change it.
 */
public class ContactDirectoryDto {

    /**
     * The id stays null until the handler sets it from the request path.
     */
    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
