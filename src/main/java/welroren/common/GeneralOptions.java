package welroren.common;

import java.util.Properties;

/**
 * The general options of the signing client, read from its settings.
 */
public class GeneralOptions {

    private final Properties settings;

    public GeneralOptions(Properties settings) {
        this.settings = settings;
    }

    /**
     * @return after how many minutes the PIN is asked again; 0 or less: never.
     */
    public int getSecSignerApiClearanceMinutes() {
        // A missing setting yields 0. A value that is not an integer after trimming throws
        // NumberFormatException.
        return Integer.parseInt(settings.getProperty("signer.pinClearanceMinutes", "0").trim());
    }

    /**
     * @return after how many signatures the PIN is asked again; 0 or less: never.
     */
    public int getSecSignerApiClearanceSigCount() {
        return Integer.parseInt(settings.getProperty("signer.pinClearanceSignatures", "0").trim());
    }

    /**
     * @return whether a PKCS#11 reader is remembered as the last used reader.
     */
    public boolean isRememberPkcs11() {
        // Anything other than "true" (in any case) counts as false.
        return Boolean.parseBoolean(settings.getProperty("signer.rememberPkcs11", "false").trim());
    }

    /**
     * @return the name filter (a glob, e.g. {@code *.acr}) of the attribute certificate file.
     */
    public String getFilenameFilterAttributeCert() {
        // Returned untrimmed, unlike the numeric and boolean settings.
        return settings.getProperty("signer.attributeCertFilter", "*.acr");
    }
}
