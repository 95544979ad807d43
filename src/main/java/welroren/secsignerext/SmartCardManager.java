/*
 * Manages the signature units for smart cards and acts as the environment and callback object
 * handed to them. The class implements the listener, CAN store, attribute certificate provider and
 * PIN dialog factory interfaces, and passes itself into the factory calls that build the units.
 * Initialization runs in a fixed order. installDrivers unpacks scdriver.jar, verifies each native
 * library against its checksum and writes it into the config dir. The lazily created
 * SignUnitFactory then builds the units, either through a connector or from local readers, and
 * writeReaderConfig records the reader names used. The shared state is the signUnits array, the
 * factory, the cached connector properties and the attribute certificate list. Most single-card
 * operations use element 0. reset cancels the search and closes the units, which lets a later
 * initSignUnitsIfIdle build new ones.
 */
package welroren.secsignerext;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import welroren.common.GeneralOptions;
import welroren.cryptolib.SoftKey;
import welroren.secsignersigg.SmartCardInsertionCertListener;

public class SmartCardManager implements SignUnitEnvironment, SmartCardInsertionCertListener, SignUnitStateListener,
        CardAccessNumberStore, AttributeCertProvider, PinDialogFactory {

    /**
     * Created on first need by initSignUnitsFull, getReaderNames, getReaderNamesAll or
     * listSmartCards, and then kept for the manager's lifetime. reset only cancels its search and
     * never drops it.
     */
    private SignUnitFactory signUnitFactory;
    /**
     * Null before initialization and again after closeSignUnits. initSignUnitsIfIdle treats any
     * non-null value as already initialized, and most single-card methods use element 0.
     */
    private SignUnit[] signUnits;
    /**
     * Encoded attribute certificates. Null stands for none. The list is created lazily in
     * attributeCertMatches and set back to null by clearAttributeCerts, or when
     * removeAttributeCert removes the last entry, so every reader must check for null.
     */
    private List<byte[]> attributeCerts;
    /**
     * Holds at most one listener per concrete class, because addListener replaces a listener of
     * the same class. Only entries that also implement SignUnitStateListener receive state
     * changes.
     */
    private java.util.List<SmartCardListener> listeners = new java.util.ArrayList<SmartCardListener>();
    /**
     * Each entry receives the certificates passed to smartCardInsertedCert, in list order.
     */
    private java.util.List<SmartCardInsertionCertListener> insertionCertListeners
            = new java.util.ArrayList<SmartCardInsertionCertListener>();
    /**
     * Supplies the config dir, options, resources, strings, GUI factory and parent window used
     * throughout.
     */
    private AppContext context;
    
	/**
	 * Stores only the context. The factory and the units are created later, by the init and
	 * listing methods.
	 */
	public SmartCardManager(AppContext context) {
		this.context = context;
    }

    /**
     * Compute the checksum of a smart card driver file and compare it with
     * the expected checksum for that file name.
     *
     * @arg in the input stream from where to read the file, will be left
     * open/unclosed after finish reading the file
     */
    public static boolean verifyDriverFile(InputStream in, String name) throws IOException {
        // The digest covers every byte read from the stream up to its end. The stream itself is
        // not closed here.
        PkceChallenge computecs = new PkceChallenge();
        computecs.update(in);
        byte[] computed = computecs.digest(); // terminates the checksum computation
        byte[] requiredcs = null;
            
        // The expected checksum is chosen by file-name suffix. An unrecognized name leaves
        // requiredcs null, and Arrays.equals of a non-null digest with null is false, so an
        // unknown file never verifies.
        if (name.endsWith("secctapi.dll")) requiredcs = DriverChecksums.SECCTAPI_DLL;
        else if (name.endsWith("secctapi64.dll")) requiredcs = DriverChecksums.SECCTAPI64_DLL;
        else if (name.endsWith("libsecCtApiLux86.so")) requiredcs = DriverChecksums.LIBSECCTAPI_LUX86;
        else if (name.endsWith("libsecCtApiLux86_64.so")) requiredcs = DriverChecksums.LIBSECCTAPI_LUX86_64;
        else if (name.endsWith("libsecCtApiMacOSX.jnilib")) requiredcs = DriverChecksums.LIBSECCTAPI_MACOSX;
        else if (name.endsWith("libsecPcscMacOSX.jnilib")) requiredcs = DriverChecksums.LIBSECPCSC_MACOSX;
        else if (name.endsWith("secpkcs11.dll")) requiredcs = DriverChecksums.SECPKCS11_DLL;
        else if (name.endsWith("secpkcs11_64.dll")) requiredcs = DriverChecksums.SECPKCS11_64_DLL;  
        else if (name.endsWith("secpcsclib.dll")) requiredcs = DriverChecksums.SECPCSCLIB_DLL;
        else if (name.endsWith("secpcsclib64.dll")) requiredcs = DriverChecksums.SECPCSCLIB64_DLL;
        else if (name.endsWith("libsecpcsc.so")) requiredcs = DriverChecksums.LIBSECPCSC;
        else if (name.endsWith("libsecpcsc64.so")) requiredcs = DriverChecksums.LIBSECPCSC64;

        boolean it_matches = Arrays.equals(computed, requiredcs);

        if (!it_matches) {
            // Both the computed and the expected values are logged in hex, so a mismatch can be
            // diagnosed from the log.
            Log.error("Mismatch " + name + " " + HexFormat.toHexString(computed) + " to " + HexFormat.toHexString(requiredcs));
        }

        return it_matches;
    }

    /**
     * Compute the checksum of the given driver file.
     *
     * @throw IOException if the checksum is not matching
     */
    public static void verifyDriverBytes(byte[] drv, String name) throws IOException {
        // A checksum mismatch becomes an IOException. In installDrivers this aborts the install
        // before writeFile runs, so a mismatching library is never written.
        if (!verifyDriverFile(new ByteArrayInputStream(drv), name)) {
            throw new IOException("The downloaded smart card driver file \"" + name + "\" is damaged.");
        }
    }

    /**
     * The order is: drop the attribute certs, stop any running card search, then close and null
     * the units. Afterwards signUnits is null, so the next initSignUnitsIfIdle builds new units
     * instead of returning early.
     */
    public void reset() {
        clearAttributeCerts();
        cancelSearch();
        closeSignUnits();
    }

    private final void cancelSearch() {
        /**
         * cancel a running search for smart cards
         */
        if (signUnitFactory == null) {
            // The factory is only created on first use, so before that there is nothing to cancel.
            Log.info("No search to cancel, because there is no sign unit factory yet.");
        } else {
            signUnitFactory.cancelSearch();
        }
    }

    public void clearAttributeCerts() {
        attributeCerts = null;
    }

    /**
     * Synchronized on the same monitor as initSignUnitsIfIdle and stopSignUnits, so units cannot
     * be closed while they are being created or stopped.
     */
    private final synchronized void closeSignUnits() {
        /**
         * A kind of destructor to make sure that the API is closed.
         */
        try {
            // The try encloses the whole loop, so the first close that throws ends the loop and is
            // only logged. The finally block drops the array in every case.
            if (null != signUnits) {
                for (SignUnit smu : signUnits) {
                    smu.close();
                }
            }
        } catch (Exception x) {
            Log.error(x.toString());
        } finally {
            signUnits = null;
        }
    }

    /**
     * Back-end for initSignUnits
     *
     * Install API and load required resources. See also JavaDoc of initSignUnits.
     *
     */
    private final boolean installDrivers(SignUnitFactory suf, ProgressListener progress) throws IOException {
        // Returns true at once if the factory already reports valid drivers. Otherwise it writes
        // the platform's libraries and checks them again. It returns false when the drivers are
        // still not valid after writing, or when initializeDrivers fails. A missing resource or a
        // bad checksum throws IOException. Callers turn false into JobException 608. cur_progress
        // counts the finished steps: 1 after the JAR is loaded, then one more per library, so
        // Linux ends at 5, Mac OS X at 3 and Windows at 7.
        int cur_progress = 1;
        boolean ret = true;

        // Fast path, with no JAR loading and no file writes.
        if (suf.areDriversValid()) {
            if (null != progress) {
                progress.setStatus(1, "OK");
            }

            return ret;
        }

        Log.info("Loading smart card driver files");
        
        // Compared exactly with "Linux" and "Mac OS X". Any other value, including a null
        // property, takes the Windows branch.
        String os_name = System.getProperty("os.name");
        System.getProperty("os.arch");
            
        if (null != progress) {
            progress.setStatus(0, "scdriver.jar");
        }

        // The whole driver archive is loaded through the context every time the drivers are not
        // yet valid.
        byte[] drvs = context.loadResource("scdriver.jar");
        if (null != progress) {
            progress.setProgress(cur_progress++);
        }
        JarResource drvjar;

        try {
            // Unpacking errors are rethrown as IOException, keeping the cause and its message.
            drvjar = new JarResource(drvs);
        } catch (IOException iox) {
            throw new IOException("Cannot unpack driver JAR: " + iox.getMessage(), iox);
        }

        // Linux needs four libraries, a 32-bit and a 64-bit variant of each of the two APIs. Every
        // file is taken from the archive, verified under the same name that selects its checksum,
        // and only then written into the config dir.
        if ("Linux".equals(os_name)) {
            if (null != progress) {
                progress.setStatus(0, "libsecCtApiLux86.so");
                progress.setProgress(cur_progress++);
            }
            // The same file name is used as the archive entry, as the checksum key and as the
            // target file name, so all three must stay in step.
            byte[] libsecCtApiLux86_byte = drvjar.getRequiredEntry("libsecCtApiLux86.so");
            verifyDriverBytes(libsecCtApiLux86_byte, "libsecCtApiLux86.so");
            context.writeFile(libsecCtApiLux86_byte, context.getConfigDir() + File.separator + "libsecCtApiLux86.so");

            if (null != progress) {
                progress.setStatus(0, "libsecCtApiLux86_64.so");
                progress.setProgress(cur_progress++);
            }
            byte[] libsecCtApiLux86_byte_64 = drvjar.getRequiredEntry("libsecCtApiLux86_64.so");
            verifyDriverBytes(libsecCtApiLux86_byte_64, "libsecCtApiLux86_64.so");
            context.writeFile(libsecCtApiLux86_byte_64, context.getConfigDir() + File.separator + "libsecCtApiLux86_64.so");
            if (null != progress) {
                progress.setStatus(0, "libsecpcsc.so");
                progress.setProgress(cur_progress++);
            }
            byte[] libsecpcsc_byte = drvjar.getRequiredEntry("libsecpcsc.so");
            verifyDriverBytes(libsecpcsc_byte, "libsecpcsc.so");
            context.writeFile(libsecpcsc_byte, context.getConfigDir() + File.separator + "libsecpcsc.so");
            if (null != progress) {
                progress.setStatus(0, "libsecpcsc64.so");
                progress.setProgress(cur_progress++);
            }
            byte[] libsecpcsc64_byte = drvjar.getRequiredEntry("libsecpcsc64.so");
            verifyDriverBytes(libsecpcsc64_byte, "libsecpcsc64.so");
            context.writeFile(libsecpcsc64_byte, context.getConfigDir() + File.separator + "libsecpcsc64.so");
        } else if ("Mac OS X".equals(os_name)) {
            if (null != progress) {
                progress.setStatus(0, "libsecCtApiMacOSX.jnilib");
                progress.setProgress(cur_progress++);
            }
            byte[] libsecCtApiMacOSX_byte = drvjar.getRequiredEntry("libsecCtApiMacOSX.jnilib");
            verifyDriverBytes(libsecCtApiMacOSX_byte, "libsecCtApiMacOSX.jnilib");
            context.writeFile(libsecCtApiMacOSX_byte, context.getConfigDir() + File.separator + "libsecCtApiMacOSX.jnilib");
            if (null != progress) {
                progress.setStatus(0, "libsecPcscMacOSX.jnilib");
                progress.setProgress(cur_progress++);
            }
            byte[] libsecPcscMacOSX_byte = drvjar.getRequiredEntry("libsecPcscMacOSX.jnilib");
            verifyDriverBytes(libsecPcscMacOSX_byte, "libsecPcscMacOSX.jnilib");
            context.writeFile(libsecPcscMacOSX_byte, context.getConfigDir() + File.separator + "libsecPcscMacOSX.jnilib");
        } else { // assume Windows
            if (null != progress) {
                progress.setStatus(0, "secctapi.dll");
            }

            byte[] secctapi_byte = drvjar.getRequiredEntry("secctapi.dll");
            verifyDriverBytes(secctapi_byte, "secctapi.dll");
            context.writeFile(secctapi_byte, context.getConfigDir() + File.separator + "secctapi.dll");
            if (null != progress) {
                progress.setProgress(cur_progress++);
                progress.setStatus(0, "secctapi64.dll");
            }

            byte[] secctapi64_byte = drvjar.getRequiredEntry("secctapi64.dll");
            verifyDriverBytes(secctapi64_byte, "secctapi64.dll");
            context.writeFile(secctapi64_byte, context.getConfigDir() + File.separator + "secctapi64.dll");
            if (null != progress) {
                progress.setProgress(cur_progress++);
                progress.setStatus(0, "secpkcs11.dll");
            }

            byte[] secpkcs11_byte = drvjar.getRequiredEntry("secpkcs11.dll");
            verifyDriverBytes(secpkcs11_byte, "secpkcs11.dll");
            context.writeFile(secpkcs11_byte, context.getConfigDir() + File.separator + "secpkcs11.dll");
            if (null != progress) {
                progress.setProgress(cur_progress++);
                progress.setStatus(0, "secpkcs11_64.dll");
            }

            byte[] secpkcs11_64_byte = drvjar.getRequiredEntry("secpkcs11_64.dll");
            verifyDriverBytes(secpkcs11_64_byte, "secpkcs11_64.dll");
            context.writeFile(secpkcs11_64_byte, context.getConfigDir() + File.separator + "secpkcs11_64.dll");
            if (null != progress) {
                progress.setProgress(cur_progress++);
                progress.setStatus(0, "secpcsclib.dll");
            }

            byte[] secpcsclib_byte = drvjar.getRequiredEntry("secpcsclib.dll");
            verifyDriverBytes(secpcsclib_byte, "secpcsclib.dll");
            context.writeFile(secpcsclib_byte, context.getConfigDir() + File.separator + "secpcsclib.dll");
            if (null != progress) {
                progress.setProgress(cur_progress++);
                progress.setStatus(0, "secpcsclib64.dll");
            }

            byte[] secpcsclib64_byte = drvjar.getRequiredEntry("secpcsclib64.dll");
            verifyDriverBytes(secpcsclib64_byte, "secpcsclib64.dll");
            context.writeFile(secpcsclib64_byte, context.getConfigDir() + File.separator + "secpcsclib64.dll");
            if (null != progress) {
                progress.setProgress(cur_progress++);
            }
        }

        // Really check the drivers.
        if (!suf.areDriversValid()) {
            if (null != progress) {
                progress.setStatus(2, "nonconforming drivers");
            }

            return false;
        }

        // This also validates the installation
        try {
            // Any exception from driver initialization is logged and turned into false, which
            // callers then report as a bad checksum.
            suf.initializeDrivers();
        } catch (Exception x) {
            Log.error("Card reader drivers incorrect, although checked before: " + x.getMessage());
            return false;
        }

        if (null != progress) {
            progress.setStatus(1, "Installation OK");
        }

        return ret;
    }

    /**
     * Indicate whether any SignUnit is busy.
     *
     * @return true iff at least one SignUnit is busy
     */
    public boolean anySignUnitActive() {
        // With no units, none can be busy. The check uses isBusy, not isActive.
        if (null == signUnits) {
            return false;
        }
        
        for (SignUnit su : signUnits) {
            if (su.isBusy()) {
                return true;
            }
        }
        
        return false;
    }


    /**
     * Indicate whether the first SignUnit is active.
     *
     * @return true iff the first SignUnit is active
     */
    public boolean firstSignUnitActive() {
        // Both a missing array and an empty array give false, so the first unit is only read when
        // it exists.
        if (null == signUnits) {
            return false;
        } else if (signUnits.length < 1) {
            return false;
        } else {
            return signUnits[0].isActive();
        }
    }


    /**
     *
     *
     * Installs the smart card driver - unless already installed - and
     * initializes the signature unit.
     */
    public void initSignUnits(boolean blockuntilready, boolean authrequired
                              , PinRequestListener pin_request_listener
                              , CertificateListener certlistener, DialogProvider dialogs)
                                           throws JobException, IOException {
        // Delegates with no connector, no reader name and no progress listener. The stored reader
        // name is therefore used, a progress dialog is created, and nothing happens if units
        // already exist.
        initSignUnitsIfIdle(null, false
                  , null, false, true, true, blockuntilready, authrequired
                  , pin_request_listener, null, certlistener, dialogs);
    }

    /**
     *
     *
     * Installs the smart card driver - unless already installed - and
     * initializes the signature unit.
     *
     */
    public void initSignUnitsFull(
            Connector connector, boolean useconnector
            , String readername
            , boolean blockuntilready, boolean authrequired
            , boolean require_signing_cert, boolean require_auth_cert
            , boolean require_decryption_cert
            , String forceSmartCardSerialNumber
            , PinRequestListener pin_request_listener
            , ProgressListener progress
            , CertificateListener certlistener, DialogProvider dialogs
                                           )
                                           throws JobException, IOException, SignUnitException {
        // Logs a localized start message taken by id from the context.
        Log.info(context.getString(12000000));

        GeneralOptions gopts = context.getGeneralOptions();

        if (null == signUnitFactory) {
            // The factory receives this manager as its environment, which makes its callbacks come
            // back here.
            signUnitFactory = new SignUnitFactory(gopts, context.getSignerSettings(), this);
        }

        // A value greater than zero enables each limit. For example, a count of 50 with 30 minutes
        // logs "After 50 signatures ... not later than after 30 minutes." Both values are passed
        // on to the factory unchanged.
        int card_reader_clearance = gopts.getSecSignerApiClearanceMinutes();
        int card_reader_count_clearance = gopts.getSecSignerApiClearanceSigCount();

        if (card_reader_count_clearance > 0) {
            // The count must fit in seven digits: 9999999 is accepted, and 10000000 throws before
            // any driver work starts.
            if (card_reader_count_clearance >= 10000000) {
                throw new SignUnitException(false, "If the number of signatures shall be limited, then the limit must not be bigger than 9999999, because SecSigner has to display it at the card reader.");
            }
            String msg = "After " + card_reader_count_clearance
                    + " signatures (per card reader) the PIN has to be entered again.";
            if (card_reader_clearance > 0) {
                msg += " But not later than after " + card_reader_clearance + " minutes.";
            }
            Log.info(msg);
        } else if (card_reader_clearance > 0) {
            Log.info("After " + card_reader_clearance + " minutes the PIN has to be entered again.");
        }

        ProgressDialog dialog = null;

        // Without a caller-supplied listener, a progress dialog is created and used instead. Only
        // this created dialog is disposed in the finally block, whether creation succeeds or
        // throws, and a caller's listener is left alone.
        if (null == progress) {
            dialog = context.createProgressDialog(context.getParentWindow());
            progress = dialog;
        }

        try {
            // A false result becomes JobException 608. A checksum mismatch instead propagates as
            // an IOException from installDrivers.
            if (!installDrivers(signUnitFactory, progress)) {
                throw new JobException(608, "Bad driver checksum.");
            }

            if (useconnector) {
                // The connector path takes its access settings from getConnectorProperties,
                // loading them if needed. This manager is passed in several callback positions,
                // which relies on the interfaces it implements.
                signUnits = signUnitFactory.createSignUnitsViaConnector(connector
                  , readername, getConnectorProperties()
                  , false
                  , card_reader_clearance, card_reader_count_clearance
                  , false
                  , require_auth_cert, blockuntilready, authrequired, require_signing_cert, require_decryption_cert
                  , this, this, pin_request_listener, progress, this, this, certlistener
                                                                        );
            } else {
                // The local-reader path passes the general options and the dialog provider instead
                // of connector properties.
                signUnits = signUnitFactory.createSignUnits(gopts
                  , connector
                  , readername, true
                  , false
                  , card_reader_clearance, card_reader_count_clearance
                  , false
                  , require_auth_cert, blockuntilready, authrequired, require_signing_cert, require_decryption_cert
                  , this, this, pin_request_listener, progress, this, this, certlistener
                                                                        , dialogs
                                                                        );
            }
        } finally {
            if (null != dialog) {
                dialog.dispose();
            }
        }

        // Only local readers are remembered, and only after the units have been built, so
        // writeReaderConfig sees the new array.
        if (!useconnector) {
            writeReaderConfig();
        }
    }

    /**
     * "Initialize" the smart card manager i.e. this class, but with a soft key
     * instead of a smart card.
     *
     */
    public void initSignUnitsWithKey(final SoftKey softkey, String readername, ProgressListener proglistener
            , CertificateListener certlistener)
            throws SignUnitException {
        // Builds units from a software key with a fresh factory, which is not stored in
        // signUnitFactory. It assigns signUnits directly, without the idle check and without
        // driver installation.
        GeneralOptions gopts = context.getGeneralOptions();

        signUnits = new SignUnitFactory(gopts, context.getSignerSettings(), this).createSoftKeySignUnits(
                  softkey, readername, proglistener, this, this, certlistener
                                                                    );
    }

    public String[] getReaderNames() throws JobException, IOException, SignUnitException {
        GeneralOptions gopts = context.getGeneralOptions();
        
        // The factory is created lazily here as well, because this method can be called before any
        // initialization.
        if (null == signUnitFactory) {
            signUnitFactory = new SignUnitFactory(gopts, context.getSignerSettings(), this);
        }
        
        // The drivers must be installed and valid before readers can be enumerated. No progress is
        // reported on this path.
        if (!installDrivers(signUnitFactory, null)) {
            throw new JobException(608, "Bad driver checksum.");
        }
        
        return signUnitFactory.getReaderNames();
    }

    public String[] getReaderNamesAll() throws JobException, IOException, SignUnitException {
        // Same steps as getReaderNames, but the factory is asked for all reader names instead.
        GeneralOptions gopts = context.getGeneralOptions();
        
        if (null == signUnitFactory) {
            signUnitFactory = new SignUnitFactory(gopts, context.getSignerSettings(), this);
        }
        
        if (!installDrivers(signUnitFactory, null)) {
            throw new JobException(608, "Bad driver checksum.");
        }
        return signUnitFactory.getAllReaderNames();
    }

    /**
     * Use the current gematik-connector access properties to enumerate all
     * accessible smart cards.
     */
    public SmartCardEntry[] listSmartCards() throws JobException, SignUnitException {
        GeneralOptions gopts = context.getGeneralOptions();

        // No driver installation happens on this path. Only the connector properties are needed.
        if (null == signUnitFactory) {
            signUnitFactory = new SignUnitFactory(gopts, context.getSignerSettings(), this);
        }

        try {
            // Any failure, including one while loading the properties, is wrapped into a
            // JobException that carries the original message.
            return signUnitFactory.listSmartCards(getConnectorProperties());
        } catch (Exception x) {
            throw new JobException("Could not get the list of available smart cards from the connector: " + x.getMessage(), x);
        }
    }

    @Override
    public SignerConfig getConfig() {
        // The environment accessors getConfig, getInt1 and getInt2 delegate unchanged to the
        // context.
        return context.getConfig();
    }

    @Override
    public int getInt1() {
        return context.getInt1();
    }

    @Override
    public int getInt2() {
        return context.getInt2();
    }
    
    /**
     * Similar to initSignUnitsFull, but first check that there are
     * no signature units yet. Else do nothing.
     * Unless a connector is used and a reader name is given, the
     * stored reader name is used.
     */
    public synchronized void initSignUnitsIfIdle
            ( Connector connector, boolean useconnector, String readername
            , boolean blockuntilready, boolean authrequired
            , boolean require_signing_cert, boolean require_auth_cert
            , boolean require_decryption_cert
            , PinRequestListener pin_request_listener
            , ProgressListener progress
            , CertificateListener certlistener, DialogProvider dialogs
                                           )
                         throws JobException, IOException
    {
        // The method is synchronized, and signUnits is set inside initSignUnitsFull, so a second
        // concurrent caller waits and then returns here. If the first call threw before assigning
        // the units, a later call tries again.
        if (null != signUnits) {
            Log.info("smartcardinit ignored");
            return;
        }

        // A caller's reader name is kept only when a connector is used. For example, useconnector
        // true with "R1" keeps "R1", while useconnector false with "R1" replaces it with the
        // stored name, which may be null.
        if (useconnector && (null != readername)) {
            // keep the given reader name
        } else {
            readername = readReaderConfigPath(); // try to read the stored reader name
        }

        // Passes null for the forced card serial number.
        initSignUnitsFull(
                          connector, useconnector, readername
                          , blockuntilready, authrequired
                          , require_signing_cert, require_auth_cert
                          , require_decryption_cert
                          , null
                          , pin_request_listener, progress, certlistener, dialogs
                                    );
    }
    
    /**
     * Read the card reader name which was previously used and stored (by
     * writeReaderConfig), if such file exists and if the reader name can be
     * retrieved from it. else return null.
     */
    public String readReaderConfigPath() {
        // Reads the file from the context's config dir.
        return readReaderConfig(context.getConfigDir());
    }

    /**
     * @return the first line of the stored reader configuration, or null if
     * it cannot be read.
     */
    public static String readReaderConfig(String config_path) {
        // Only the first line is returned, although writeReaderConfig may store one line per unit.
        // A missing or unreadable file gives null. It is read as UTF-8, as it is written below.
        String readername = null;
        try {
            // The same fixed file name that writeReaderConfig writes.
            String configname = config_path + File.separator + "scReader.conf";
            BufferedReader storeReader = new BufferedReader(new InputStreamReader(new FileInputStream(configname), StandardCharsets.UTF_8));
            // An empty file makes readLine return null, so the result is the same as when no file
            // exists.
            readername = storeReader.readLine();
            storeReader.close();
        } catch (FileNotFoundException fnf) {
            Log.info("No card reader configuration found. Start search for card reader: " + fnf.getMessage());
        } catch (IOException iox) {
            Log.error("IOError when reading card reader configuration file. Start search for card reader: " + iox.getMessage());
        }

        return readername;
    }

    /**
     * Store the name of the card reader last established used.
     */
    private final void writeReaderConfig() {
        // Nothing is written until units exist. The file is truncated and rewritten, with one
        // CRLF-terminated UTF-8 line per unit that has a reader name. Units with no card info, or
        // no terminal, are skipped.
        if (null != signUnits) {
            try {
                // Creates the config dir if it is missing, so that opening the output stream does
                // not fail on a fresh installation.
                new File(context.getConfigDir()).mkdirs();
                FileOutputStream storeReader = new FileOutputStream(
                        context.getConfigDir() + File.separator + "scReader.conf");
                for (SignUnit smu : signUnits) {
                    CardInfo card_info = smu.getCardInfo();
                    CardTerminalInfo terminal_info = null == card_info ? null : card_info.getTerminal();
                    String cur_reader_name = terminal_info == null ? null : terminal_info.getReaderName();

                    if (null != cur_reader_name) {
                        // PKCS#11 readers are only remembered if so configured
                        if (!context.getGeneralOptions().isRememberPkcs11() && cur_reader_name.toLowerCase().contains("PKCS#11".toLowerCase())) {
                            Log.info("Do not store last used PKCS#11 reader in 'scReader.conf' as configured.");
                            continue;
                        }

                        storeReader.write((cur_reader_name + "\r\n").getBytes(StandardCharsets.UTF_8));
                        Log.info("Store last used reader '" + cur_reader_name +"' in 'scReader.conf'.");
                    }
                }
                // Every exception is caught and logged, so a failure to store the reader names
                // never makes initialization fail.
                storeReader.close();
            } catch (Exception iox) {
                Log.error("IOError when writing card reader configuration file. " + iox.getMessage());
            }
        }
    }
    
    /**
     * Lazy cache. Null means the next getConnectorProperties reads the file again.
     */
    private ConnectorProperties connectorProperties;
        
    public boolean hasConnectorProperties() {
        // Triggers loading if needed. The result is true only for a non-null instance that reports
        // itself configured.
        ConnectorProperties cp = getConnectorProperties();
        
        return null != cp && cp.isConfigured();
    }

    /**
     * Read the directory from which to read the connectorAccess.properties.
     */
    private final String readConnectorPropertiesPath() {
        // This file is optional and may hold a directory on its first line. If it is missing or
        // unreadable, or empty, the config dir is used.
        String path_resource = context.getConfigDir() + File.separator + "connectorAccessPropertiesPath.txt";
        
        // This default is kept unless the path file yields a first line.
        String config_dir_connector = context.getConfigDir();
        
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path_resource));
            String line = reader.readLine();
            if (null != line) {
                config_dir_connector = line;
            }
            reader.close();
        } catch (FileNotFoundException fnf) {
            Log.info("No custom path to the gematik-connector access properties found. Will look for it in secMgrBrowser.getConfigDir(): " + fnf.getMessage());
        } catch (IOException iox) {
            Log.errorWithException(iox, "IOError when reading the file containing the path to the gematik-connector access properties. Will look for it in secMgrBrowser.getConfigDir()");
        }
        
        return config_dir_connector;
    }

    /**
     * Try to read the gematik-connector access properties from the
     * configured directory, if they are not yet present in
     * the current instances.
     *
     * @return the connectorProperties. They may be empty (have no
     * properties stored in them), but still be non-null.
     */
    public ConnectorProperties getConnectorProperties() {
        // The object is created before loading. A missing or unreadable file therefore still
        // leaves an empty instance cached, and later calls do not retry until
        // storeConnectorProperties clears the cache.
        if (null == connectorProperties) {
            connectorProperties = new ConnectorProperties();

            // The directory is looked up again on each load, so a changed path file takes effect
            // after the cache is cleared.
            String filename = this.readConnectorPropertiesPath() + File.separator + "connectorAccess.properties";
            try {
                FileReader reader = new FileReader(filename);
                connectorProperties.load(reader);
                Log.info("Gematik-connector access properties read from " + filename);
                reader.close();
            } catch (FileNotFoundException fnf) {
                Log.info("No gematik-connector access properties found. Will use locally attached card readers: " + fnf.getMessage());
            } catch (IOException iox) {
                Log.errorWithException(iox, "IOError when reading the gematik-connector access properties. Will use locally attached card readers");
            }
        }
        
        return connectorProperties;
    }
    
    /**
     * Write the connector access properties to disk.
     */
    public void storeConnectorProperties() {
        // Loads the current properties first if they are not cached, so storing without an earlier
        // read writes back what is on disk.
        ConnectorProperties cp = this.getConnectorProperties();
        
        String filename = this.readConnectorPropertiesPath() + File.separator + "connectorAccess.properties";
        
        try {
            // Creates the context's config dir before the writer is opened. Any failure is only
            // logged.
            new File(context.getConfigDir()).mkdirs();
            FileWriter writer = new FileWriter(filename);
            cp.store(writer, "Parameters used by WelroRen clients to access a gematik specified connector for smart card access.");
            writer.close();
            Log.info("Gematik-connector access properties written to " + filename);
        } catch (Exception x) {
            Log.errorWithException(x, "Could not write the connector access properties to " + filename);
        }
        
        // The cache is dropped even after a failed write. The factory is told to reload as well,
        // so both see the same state on their next access.
        this.connectorProperties = null; // read it again on next access
        
        if (null != signUnitFactory) {
            signUnitFactory.reloadConnectorProperties();
        }
    }

    @Override
    public String getCardAccessNumber(String card_sn) {
        FileInputStream fin = null;

        Properties can_store = new Properties();

        String card_sn_2can = null;
        String can_storage_filename = this.context.getConfigDir() + File.separator + "cardAccessNumbers.properties";

        try {
            fin = new FileInputStream(can_storage_filename);
            can_store.load(fin);
            // getProperty returns null for a serial that has no entry, which leads to the dialog
            // below.
            card_sn_2can = can_store.getProperty(card_sn);
        } catch (FileNotFoundException fnf) {
            Log.info("No file with stored CANs found. Will ask the user for the CAN of their card.");
        } catch (IOException iox) {
            Log.error("IO error when reading the file with stored CANs. Will ask the user for the CAN of their card. " + iox.getMessage());
        } finally {
            if (null != fin)
            {
                try {
                    fin.close();
                } catch (IOException iox) {
                    Log.warn("IO error when closing the file with stored CANs: " + iox.getMessage());
                }
            }
        }

        if (null != card_sn_2can) {
            return card_sn_2can;
        }
        
        Log.info("No stored CAN found for the smartcard SN " + card_sn + ". Will ask the user.");

        String msg = Messages.getString(10280113);
        
        try {
            // The dialog takes exactly six characters, with secure entry on, CAN handling off, and
            // requireOnLosingFocus on. With no units, getSigningCert throws and the catch leaves
            // the result null.
            PinDialog enter_can = createPinDialog(getSigningCert(), 6, 6, msg, true, false, true);
            enter_can.show();
            card_sn_2can = enter_can.getInput();
        } catch (Exception x) {
            Log.error("Could not get the CAN from the PIN dialog: " + x.getMessage());
        }
        
        // The whole property set loaded above, plus the new entry, is written back, which keeps
        // the CANs of other cards.
        if (null != card_sn_2can)
        {
            // write to file
            can_store.setProperty(card_sn, card_sn_2can);
            
            FileOutputStream fout = null;

            try {
                fout = new FileOutputStream(can_storage_filename);
                can_store.store(fout, "CANs for smartcards");
            } catch (IOException iox) {
                Log.error("IO error when writing the file with stored CANs: " + iox.getMessage());
            } finally {
                if (null != fout)
                {
                    try {
                        fout.close();
                    } catch (IOException iox) {
                        Log.warn("IO error when closing the written file with stored CANs: " + iox.getMessage());
                    }
                }
            }
        }

        return card_sn_2can;
    }

    @Override
    public void deleteCardAccessNumber(String card_sn) {
        // Loads all stored CANs, removes the one for this serial and writes the rest back.
        FileInputStream fin = null;

        Properties can_store = new Properties();

        String can_storage_filename = this.context.getConfigDir() + File.separator + "cardAccessNumbers.properties";

        try {
            fin = new FileInputStream(can_storage_filename);
            can_store.load(fin);
        } catch (FileNotFoundException fnf) {
            Log.info("No file with stored CANs found. So there is nothing to delete from it.");
            // A missing or unreadable file returns early, and the finally block still closes the
            // stream before the method leaves.
            return;
        } catch (IOException iox) {
            Log.error("IO error when reading the file with stored CANs. Cannot delete anything from it then: " + iox.getMessage());
            return;
        } finally {
            if (null != fin)
            {
                try {
                    fin.close();
                } catch (IOException iox) {
                    Log.warn("IO error when closing the file with stored CANs before deletion of a CAN: " + iox.getMessage());
                }
            }
        }

        Log.info("Will delete the stored CAN for the smartcard SN " + card_sn + ".");
        
        // write to file
        can_store.remove(card_sn);
        
        FileOutputStream fout = null;

        try {
            fout = new FileOutputStream(can_storage_filename);
            can_store.store(fout, "CANs for smartcards");
        } catch (IOException iox) {
            Log.error("IO error when writing the file with stored CANs after deleting a CAN: " + iox.getMessage());
        } finally {
            if (null != fout)
            {
                try {
                    fout.close();
                } catch (IOException iox) {
                    Log.warn("IO error when closing the written file with stored CANs after deleting a CAN: " + iox.getMessage());
                }
            }
        }
    }

    public SignUnit getSignUnit(int idx) throws JobException {
        // A missing array and an index at or beyond the length both throw JobException. The
        // message states how many units exist.
        if (null == signUnits) {
            throw new JobException("No signature units are available yet.");
        } else if (signUnits.length <= idx) {
            throw new JobException("Only " + signUnits.length + " signature units are available. Index " + idx + " does not exist.");
        }

        return signUnits[idx];
    }

    public SignUnit[] getSignUnits() {
        // Returns the internal array itself, which is null before initialization.
        return signUnits;
    }
    
    public boolean allSignUnitsHaveSecurePinEntry() {
        // With no units the loop does not run and the result is true. Any exception from a unit
        // counts as false.
        if (null != signUnits) {
            for (SignUnit smu: signUnits) {
                try {
                    if (!smu.hasSecurePinEntry()) return false;
                } catch (Exception x) {
                    Log.errorWithException(x, "allSignUnitsHaveSecurePinEntry failed");
                    return false;
                }
            }
        }
        
        return true;
    }
    
    public CardInfo getSignUnitCardInfo() throws JobException {
        // With no units, the JobException from getSignUnit reaches the caller.
        return getSignUnit(0).getCardInfo();
    }
    
    /**
     * Report the transport PIN state of the first smart card.
     * Return false if the card has no transport PIN and true if no
     * signature unit is available.
     */
    public boolean isCardTransportPinSet() {
        // No unit gives true, through the caught JobException. A card that is not a
        // TransportPinCard, including null card info, gives false.
        try {
            CardInfo sicard = getSignUnitCardInfo();
            
            if (!(sicard instanceof TransportPinCard)) return false;
            
            return (((TransportPinCard) sicard).isTransportPinActive());
        } catch (JobException jx) {
            return true;
        }
    }
    
    /**
     * Return a random number generator of a sign unit, preferring one of an
     * inactive sign unit. Return null if no sign unit provides one.
     */
    public Random getRandom() {
        // Example: for units [A active with a generator, B inactive with a generator], B is
        // returned at once. If every unit with a generator is active, the last such unit is
        // returned.
        Random rs = null;
        
        if (null != signUnits) {
            for (SignUnit smu: signUnits) {
                Random rcur = smu.getRandom();

                if (null != rcur) {
                    if (!smu.isActive()) return rcur; // first choice

                    rs = rcur;
                }
            }
        }

        return rs; // possibly null
    }
    
    /**
     * Sign with the authentication key of the first smart card in signUnits.
     * Use signUnits[0] to ensure that the same card is always used.
     */
    public byte[] signWithAuthKey(byte[] digestInfo, boolean template) throws JobException {
        // Refuses both a missing array and an empty array. Signing errors keep their error code
        // when turned into JobException.
        if (null == signUnits) {
            throw new JobException("Cannot sign with auth key, because no signature units are available yet.");
        } else if (signUnits.length < 1) {
            throw new JobException("Cannot sign with auth key, because 0 signature units are available yet.");
        } else {
            try {
                return signUnits[0].signWithAuthKey(digestInfo, template);
            } catch (SignUnitException x) {
                Log.error("signWithAuthKey failed");

                throw new JobException(x.getErrorCode(), x.getMessage(), x);
            }
        }
    }

    /**
     * Perform a decryption with the first smart card in signUnits.
     * Use signUnits[0] to ensure that the same card is always used.
     */
    public byte[] decryptWithAuthKey(byte[] encrypted, boolean template) throws JobException {
        // Uses the same first-unit rule as signing, and rewraps SignUnitException with its error
        // code in the same way.
        if (null == signUnits) {
            throw new JobException("Cannot decrypt, because no signature units are available yet.");
        } else if (signUnits.length < 1) {
            throw new JobException("Cannot decrypt, because 0 signature units are available yet.");
        } else {
            try {
                return signUnits[0].decrypt(encrypted, template);
            } catch (SignUnitException x) {
                Log.error("decrypt failed");

                throw new JobException(x.getErrorCode(), x.getMessage(), x);
            }
        }
    }

    /**
     * Get the signing cert of the first smart card in signUnits. Use
     * signUnits[0] to ensure that the same card is always used.
     */
    public Certificate getSigningCert() throws SignUnitException {
        // Logs a localized message by id, then reads the certificate from the first unit only.
        Log.info(context.getString(12000008));

        if (null == signUnits) {
            throw new SignUnitException(true, "Cannot get signing cert, because no signature units are available yet.");
        } else if (signUnits.length < 1) {
            throw new SignUnitException(true, "Cannot get signing cert, because 0 signature units are available yet.");
        } else {
            return signUnits[0].getSigningCert();
        }
    }

    public AttributeCertificate getAttributeCertFromConfig() throws JobException {
        // The file-name filter comes from the general options. With no matching file the result is
        // null. Otherwise the certificate goes through addAttributeCert, so it is stored at most
        // once.
        byte[] attribute_cert_bytes = this.loadCertificateBytes(context.getGeneralOptions().getFilenameFilterAttributeCert());

        if (null != attribute_cert_bytes) {
            return addAttributeCert(attribute_cert_bytes); // may throw JobException
        } else {
            return null;
        }
    }
    
    /**
     * Returns true when a certificate with the same serial number is already stored, and false
     * otherwise. It throws when the bytes do not parse, when no units exist, when any unit lacks a
     * signing certificate, or when no unit's signing certificate serial equals the holder serial.
     */
    private final boolean attributeCertMatches(byte[] attribute_cert_bytes)
                                        throws JobException
    {
        // Ensures the list exists, so addAttributeCert can append after this check without testing
        // for null.
        if (null == attributeCerts) attributeCerts = new ArrayList<byte[]>(1);
        
        AttributeCertificate added_attributes_tocheck;
        
        try {
            added_attributes_tocheck = new AttributeCertificate(attribute_cert_bytes);
        } catch (Exception x) {
            throw new JobException(201, "certificate isn't an attribute certificate", x);
        }
        
        BigInteger holder_serial_tocheck = added_attributes_tocheck.getHolderSerialNumber();
        
        if (null == signUnits) {
            throw new JobException("Cannot add attribute cert, because no signature units are available yet.");
        }

        boolean match = false;

        // The loop visits every unit even after a match, so any unit without a readable signing
        // certificate throws, even when another unit matches.
        for (SignUnit smu : signUnits) {
            BigInteger signing_cert_serial;
            try {
                signing_cert_serial = smu.getSigningCert().getSerialNumber();
            } catch (Exception x) {
                throw new JobException("Cannot add attribute cert, because no signature cert available yet in sign unit " + smu, x);
            }

            if (holder_serial_tocheck.equals(signing_cert_serial)) {
                match = true;
            }
        }

        if (!match) {
            throw new JobException(4035, "certificate mismatch");
        }

        // Duplicates are found by serial number only. For example, if a certificate with serial 5
        // is stored, adding another with serial 5 returns true.
        BigInteger certid2check = added_attributes_tocheck.getSerialNumber();

        // Check for duplicates
        for (byte[] ac_ : attributeCerts) {
            AttributeCertificate imported;
            try {
                imported = new AttributeCertificate(ac_);
            } catch (Exception x) {
                throw new JobException("Cannot parse attribute cert to be added: " + x, x);
            }

            // the certificate to be added is already imported
            if (imported.getSerialNumber().equals(certid2check)) return true;
        }
        
        return false;
    }


    public AttributeCertificate addAttributeCert(byte[] attribute_cert_bytes)
                                          throws JobException {
        // Must run first: it validates the certificate against the units and creates the list that
        // the append below uses.
        boolean certmatches = attributeCertMatches(attribute_cert_bytes);

        AttributeCertificate ac;
        try {
            ac = new AttributeCertificate(attribute_cert_bytes);
        } catch (Exception x) {
            throw new JobException(201, "certificate isn't an attribute certificate", x);
        }

        // A duplicate is not appended again, but it is still parsed and returned to the caller.
        if (!certmatches) attributeCerts.add(attribute_cert_bytes);

        return ac;
    }
    
    public void removeAttributeCert(int idx) {
        if (null == attributeCerts) return;
        
        // An index at or beyond the size is ignored. Emptying the list resets it to null, which is
        // the same state clearAttributeCerts leaves.
        if (idx < attributeCerts.size()) {
            attributeCerts.remove(idx);
            if (attributeCerts.isEmpty()) attributeCerts = null;
        }
    }
    
    /**
     * Return the list of the attribute certs as encoded byte arrays.
     */
    public List<byte[]> getAttributeCerts() {
        // Returns the live list, not a copy, or null when none is stored.
        return attributeCerts;
    }
    
    private final byte[] getAttributeCertBytes(int idx) {
        if (null == attributeCerts) return null;
        
        // Gives null both when no list exists and when the index is out of range.
        return (idx < attributeCerts.size()) ? attributeCerts.get(idx) : null;
    }
    
    public AttributeCertificate getAttributeCert(int idx) throws JobException {
        byte[] ac_bytes = getAttributeCertBytes(idx);
        // A missing entry gives null, while an unparsable stored entry throws JobException.
        if (null != ac_bytes) {
            try {
                return new AttributeCertificate(ac_bytes);
            } catch (Exception x) {
                throw new JobException("invalid certificate: " + x, x);
            }
        }
        
        return null;
    }
    
    /**
     * Return the attribute certs whose holder serial number matches the
     * serial number of the given certificate. The result may be empty.
     */
    @Override
    public AttributeCertificate[] getAttributeCertsFor(Certificate cert) throws SignUnitException {
        // Each stored certificate's holder serial is compared with the given certificate's serial
        // number. A single unparsable stored entry aborts the whole lookup with SignUnitException.
        BigInteger issuer_serial = cert.getSerialNumber();

        LinkedList<AttributeCertificate> attr_certs = new LinkedList<AttributeCertificate>();

        if (null != attributeCerts) {
            for (byte [] ac_ : attributeCerts) {
                AttributeCertificate ac;

                try {
                    ac = new AttributeCertificate(ac_);
                } catch (Exception x) {
                    Log.exception(x);
                    throw new SignUnitException(false, "Cannot parse attribute cert: " + x);
                }

                if (ac.getHolderSerialNumber().equals(issuer_serial)) {
                    attr_certs.add(ac);
                }
            }
        }

        return attr_certs.toArray(new AttributeCertificate[0]);
    }

    /**
     * Load a certificate file whose name mask/wildcard has been specified in
     * the GeneralOptions.
     */
    private final byte[] loadCertificateBytes(String filenamefilter) throws JobException {
        try {
            CardReaderSettings crs = context.findFile(filenamefilter);

            // A null directory means no file matched the filter, so there is nothing to load.
            if (crs.getDirectory() == null) { // no file matching the name filter
                return null;
            } else {
                String certdir = crs.getDirectory();
                String certbasename = crs.getFileName();
                // The directory and base name are joined without adding a separator. A null base
                // name passes a null file name to the decoder.
                String certfilename = null == certbasename ? null : (certdir + certbasename);

                // Load the certificate.
                return Base64Decoder.decodeFile(certfilename);
            }
        } catch (Exception x) {
            // Any failure, including a decoding failure, is rethrown as JobException with its
            // message.
            throw new JobException(x.getMessage(), x);
        }
    }
    
    public Certificate getAuthCert() throws SignUnitException {
        // Same first-unit rule as getSigningCert, applied to the authentication certificate.
        Log.info(context.getString(12000008));

        if (null == signUnits) {
            throw new SignUnitException(true, "Cannot get auth cert, because no signature units are available yet.");
        } else if (signUnits.length < 1) {
            throw new SignUnitException(true, "Cannot get auth cert, because 0 signature units are available yet.");
        } else {
            return signUnits[0].getAuthCert();
        }
    }
    
    public Certificate getDecryptCert() throws SignUnitException {
        // Same first-unit rule as getSigningCert, applied to the decryption certificate.
        Log.info(context.getString(12000008));

        if (null == signUnits) {
            throw new SignUnitException(true, "Cannot get decrypt cert, because no signature units are available yet.");
        } else if (signUnits.length < 1) {
            throw new SignUnitException(true, "Cannot get decrypt cert, because 0 signature units are available yet.");
        } else {
            return signUnits[0].getDecryptCert();
        }
    }
    
    public void setTransportPin(String oldTransportPIN, String newTransportPIN)
                         throws JobException, SmartCardException
    {
        // With no units this throws JobException before any PIN is used. Both PINs are passed to
        // the card as UTF-8 bytes.
        CardInfo sicard = getSignUnitCardInfo();
        
        if (!(sicard instanceof TransportPinCard)) {
            throw new JobException("This smart card does not have a transport PIN.");
        } else {
            ((TransportPinCard) sicard).changeTransportPin(oldTransportPIN.getBytes(StandardCharsets.UTF_8), newTransportPIN.getBytes(StandardCharsets.UTF_8));
        }

    }
    
    public void changeTransportPin() throws JobException, SmartCardException {
        // Asks the card object to replace its transport PIN itself. No PIN values are passed from
        // here.
        CardInfo sicard = getSignUnitCardInfo();
        
        if (!(sicard instanceof TransportPinCard)) {
            throw new JobException("This smart card does not have a transport PIN.");
        } else {
            ((TransportPinCard) sicard).replaceTransportPin();
        }
    }
    
    @Override
    public PinDialog createPinDialog(Certificate certificate
                    , Integer minPinLength
                    , Integer maxPinLength
                    , String title
                    , boolean secureEntry
                    , boolean canPinHandling
                    , boolean requireOnLosingFocus
                                     ) {
        // Every dialog is parented to the context's current parent window, and every argument is
        // passed through unchanged.
        return context.getGuiFactory().createPinDialog(context.getParentWindow(), certificate, minPinLength, maxPinLength, title
                                   , secureEntry, canPinHandling, requireOnLosingFocus);
    }

    /**
     * Use the current guiFactory to create an input dialog.
     */
    @Override
    public InputDialog createInputDialog(String title, String label) {
        // Parented to the same context window as the PIN dialogs.
        return context.getGuiFactory().createInputDialog(context.getParentWindow(), title, label);
    }

    @Override
    public void smartCardInsertedCert(byte[] decryptCert, byte[] authCert, byte[] signerCert)
            throws PropertyVetoException {
        // Listeners are called in list order. A PropertyVetoException from one of them stops the
        // loop and reaches the caller, so the rest are not notified.
        for (SmartCardInsertionCertListener scicl : insertionCertListeners) {
            scicl.smartCardInsertedCert(decryptCert, authCert, signerCert);
        }
    }
    
    @Override
    public void onSignUnitStateChanged(SignUnit smu, CardInfo cardInfo, SignUnitEventCode eventcode) throws PropertyVetoException {
        // Missing card info shows an error dialog and returns, so no listener is notified.
        if (null == cardInfo) {
            // no card info: show an error message
            String msg = context.getString(12000009);
            context.getGuiFactory().createMessageDialog(context.getParentWindow(), msg)
                .setVisible(true);
            return;
        }

        // Only listeners that also implement SignUnitStateListener are forwarded the change. Other
        // listeners skip this event.
        for (SmartCardListener csml : listeners) {
            if (csml instanceof SignUnitStateListener) {
                ((SignUnitStateListener) csml).onSignUnitStateChanged(smu, cardInfo, eventcode);
            }
        }
    }

    @Override
    public void onReset() {
        // Throw out the old attribute certs and notify the listeners.
        clearAttributeCerts();
        
        // The attribute certs are cleared before any listener runs, so listeners already see an
        // empty state.
        for (SmartCardListener csml : listeners) {
            csml.onReset();
        }
    }
    
    public void addListener(SmartCardListener csml) {
        // replace a listener of the same class
        for (int i = 0; i < listeners.size(); i++) {
            // Entries are compared by exact runtime class. Adding a second instance of the same
            // class removes the first, while subclasses count as distinct classes. The new
            // listener is always appended at the end.
            if (listeners.get(i).getClass().equals(csml.getClass())) {
                listeners.remove(i);
                break;
            }
        }
        
        listeners.add(csml);
    }
    
    public void removeListener(SmartCardListener csml) {
        // Removal uses equals, so only an entry equal to the given listener is removed.
        listeners.remove(csml);
    }

    /**
     * Stop all SignUnits.
     */
    @Override
    public synchronized void stopSignUnits() {
        // Synchronized like closeSignUnits. Unlike closing, stopping keeps the array, so the units
        // remain reachable afterwards.
        if (null != signUnits) {
            for (SignUnit smu: signUnits) {
                smu.stop();
            }
        }
    }
    
    /**
     * Forward an event to all SignUnits.
     */
    @Override
    public void forwardEvent(SignUnitEvent eventarg) {
        // Not synchronized. Every unit receives the same event object, in array order.
        if (null != signUnits) {
            for (SignUnit smu: signUnits) {
                smu.handleEvent(eventarg);
            }
        }
    }
}
