package welroren.secsignerext;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import welroren.common.GeneralOptions;

/**
 * What the signing client's parts share: its config dir and settings, its dialogs and parent
 * window.
 */
public class AppContext {

    private final String configDir;

    private final SignerConfig config;

    private final GuiFactory guiFactory;

    private final Window parentWindow;

    public AppContext(String configDir, SignerConfig config, GuiFactory guiFactory, Window parentWindow) {
        this.configDir = configDir;
        this.config = config;
        this.guiFactory = guiFactory;
        this.parentWindow = parentWindow;
    }

    public String getString(int key) {
        return Messages.getString(key);
    }

    public GeneralOptions getGeneralOptions() {
        // Builds a new GeneralOptions over the same settings on each call.
        return new GeneralOptions(config);
    }

    /**
     * @return the settings that the sign units read.
     */
    public SignerConfig getSignerSettings() {
        // The same object as getConfig().
        return config;
    }

    public SignerConfig getConfig() {
        return config;
    }

    public int getInt1() {
        // An unset value gives 0. Spaces are trimmed, and a value that is no integer throws
        // NumberFormatException.
        return Integer.parseInt(config.getProperty("signer.int1", "0").trim());
    }

    public int getInt2() {
        return Integer.parseInt(config.getProperty("signer.int2", "0").trim());
    }

    public String getConfigDir() {
        return configDir;
    }

    public Window getParentWindow() {
        return parentWindow;
    }

    public GuiFactory getGuiFactory() {
        return guiFactory;
    }

    public ProgressDialog createProgressDialog(Window parent) {
        return new ProgressDialog(parent);
    }

    /**
     * @return the resource of the name from the class path, else from the config dir.
     */
    public byte[] loadResource(String name) throws IOException {
        // A class path resource wins over a file of the same name in the config dir.
        try (InputStream in = AppContext.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
        }
        // Resolved under the config dir; a missing file throws NoSuchFileException.
        return Files.readAllBytes(Paths.get(configDir, name));
    }

    public void writeFile(byte[] data, String path) throws IOException {
        // The path is taken as given, not under the config dir, and an existing file is replaced.
        Files.write(Paths.get(path), data);
    }

    /**
     * @param filenameFilter a glob, e.g. {@code *.acr}
     * @return the first file of the config dir that the filter matches; without one, no directory.
     */
    public CardReaderSettings findFile(String filenameFilter) throws Exception {
        // A missing config dir gives the empty settings below rather than an error.
        if (Files.isDirectory(Paths.get(configDir))) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(configDir), filenameFilter)) {
                // Returns on the first match; when several files match, the directory order
                // decides which.
                for (Path file : files) {
                    // The dir is passed with a trailing separator, apart from the file name.
                    return new CardReaderSettings(configDir + File.separator, file.getFileName().toString());
                }
            }
        }
        // No match: both parts are null.
        return new CardReaderSettings(null, null);
    }
}
