/*
 * Reads a whole file as US-ASCII and decodes it from Base64, dropping the PEM marker lines first.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Reads Base64 files; PEM header and footer lines are skipped.
 */
public final class Base64Decoder {

    private Base64Decoder() {
    }

    public static byte[] decodeFile(String fileName) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.US_ASCII);
        // The MIME decoder skips line breaks and any other characters that the regex leaves
        // outside the Base64 alphabet.
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
    }
}
