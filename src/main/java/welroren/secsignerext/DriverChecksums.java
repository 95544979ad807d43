package welroren.secsignerext;

/**
 * The SHA-256 checksums of the card-reader driver files that the client installs. The maker's
 * driver files and their checksums are not part of this code, so no file matches them.
 */
final class DriverChecksums {

    static final byte[] SECCTAPI_DLL = {};
    static final byte[] SECCTAPI64_DLL = {};
    static final byte[] LIBSECCTAPI_LUX86 = {};
    static final byte[] LIBSECCTAPI_LUX86_64 = {};
    static final byte[] LIBSECCTAPI_MACOSX = {};
    static final byte[] LIBSECPCSC_MACOSX = {};
    static final byte[] SECPKCS11_DLL = {};
    static final byte[] SECPKCS11_64_DLL = {};
    static final byte[] SECPCSCLIB_DLL = {};
    static final byte[] SECPCSCLIB64_DLL = {};
    static final byte[] LIBSECPCSC = {};
    static final byte[] LIBSECPCSC64 = {};

    /**
     * No instances: the class only holds constants.
     */
    private DriverChecksums() {
    }
}
