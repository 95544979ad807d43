/*
 * Sets up a card sign unit whose card reader sits behind a Connector. All settings go to
 * CardSignUnit first. Then a ConnectorCardReader is built for the connector and connected with the
 * given message listener. If either step fails, the error is logged and construction ends with a
 * SignUnitException, so no instance exists without a connected reader.
 */
package welroren.secsignerext;

import welroren.secsignersigg.SmartCardInsertionCertListener;

public class ConnectorSignUnit extends CardSignUnit
{
	protected ConnectorSignUnit(CertificateManager certManager, Connector cs, String certName,
	        int id, String nickName, CardType cardType,
	        boolean forceFormating, int initSlots, int exportSlots, boolean adaptiveInitSlots,
	        boolean caPin, SignUnitUserInterface userInterface,
	        boolean allowSealOnlyPin, boolean allowUnicePin,  boolean setPinOnInit, boolean allowComputeFreePins,
	        RecoveryDispatcher recoveryDispatcher,  ServerConfig dxConfig, DataProvider dp, SignAuthority sa,
	        CardMessageListener ml, FallbackListener fallbackListener, AppletInitializer[] appletInitializers,
	        SmartCardInsertionCertListener ecl, ServerThreadMonitor serverThreadMonitor)
	    	throws SignUnitException
	{
		// The id fills two parameters of the parent constructor, and the parent's last parameter
		// is left null.
		super(certManager, certName, id, id, nickName, cardType,
	    		forceFormating, initSlots, exportSlots, adaptiveInitSlots,
	    		caPin, userInterface,
	    		allowSealOnlyPin, allowUnicePin,  setPinOnInit, allowComputeFreePins,
	    		recoveryDispatcher,  dxConfig, dp, sa,
	    		ml, fallbackListener, appletInitializers,
	    		ecl, serverThreadMonitor, null);
	    ConnectorCardReader reader;
	    try {
	    	reader = new ConnectorCardReader(cs);
	    } catch ( RecordNotFoundException rnfe)   {
	    	Log.exception(rnfe);
	    	throw new SignUnitException(false, "Could not initialize a card reader connected to the connector: " +
	    			rnfe.getLocalizedMessage());
	    }

	    try {
	    	// Catches every exception from connecting, unchecked ones included, and keeps only its
	    	// message in the SignUnitException; the stack trace is kept only in the log.
	    	connectReader(reader, ml, null);
	    } catch (Exception e) {
	    	Log.exception(e, "Listener vetoed at smartcard at connector");
	    	throw new SignUnitException(false, e.getMessage());
	    }
	}
}
