package welroren.secsignerext;

import java.util.Properties;

/**
 * The server settings of the SMS gateways, which are imported once into the SMS provider config
 * of the default org.
 */
public class SmsProperties extends ServerConfig {

    public SmsProperties(Properties settings) {
        super(settings);
    }

    /**
     * @return the WebSMS access token ({@code sms.webSmsAccessToken}).
     */
    public String getWebSmsAccessToken() {
        return getString("sms.webSmsAccessToken", null);
    }

    /**
     * @return the Nexmo API key ({@code sms.nexmoApiKey}).
     */
    public String getNexmoApiKey() {
        return getString("sms.nexmoApiKey", null);
    }

    /**
     * @return the secret of the Nexmo request signatures ({@code sms.nexmoReqSigSecret}).
     */
    public String getNexmoReqSigSecret() {
        return getString("sms.nexmoReqSigSecret", null);
    }

    /**
     * @return the sender name or number of the SMS ({@code sms.senderNameOrNmbr}).
     */
    public String getSenderNameOrNmbr() {
        return getString("sms.senderNameOrNmbr", null);
    }
}
