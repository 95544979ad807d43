package welroren.secsignerext;

/**
 * A file found in the client's config dir: its directory (ending with a separator), or none, and
 * its name.
 */
public class CardReaderSettings {

    private final String directory;

    private final String fileName;

    /**
     * A set directory carries its trailing separator, so directory + fileName is the whole path.
     */
    public CardReaderSettings(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }
}
