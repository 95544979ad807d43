/*
 * Reads a whole file into one byte array through java.nio Files, and passes any IOException to the
 * caller.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
