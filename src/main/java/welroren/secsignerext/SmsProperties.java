package welroren.secsignerext;

import java.util.Properties;

/**
 * The server's settings file as the web servers read it ({@link ServerContext#getProperties()}).
 */
public class SmsProperties
{
    private final Properties settings;

    public SmsProperties(Properties settings)
    {
        this.settings = settings;
    }

    /**
     * @return how many connections a web server serves at once (key {@code web.maxConnections},
     *         100 when the settings do not name it).
     */
    public int getMaxConnections()
    {
        // The value is trimmed first, so " 250 " gives 250; a value that is not a whole number
        // throws NumberFormatException.
        return Integer.parseInt(settings.getProperty("web.maxConnections", "100").trim());
    }

    /**
     * @return the WebSMS access token (key {@code sms.webSmsAccessToken}), imported once into the
     *         SMS provider config of the default org.
     */
    public String getWebSmsAccessToken()
    {
        return value("sms.webSmsAccessToken");
    }

    /**
     * @return the Nexmo API key (key {@code sms.nexmoApiKey}).
     */
    public String getNexmoApiKey()
    {
        return value("sms.nexmoApiKey");
    }

    /**
     * @return the secret of the Nexmo request signatures (key {@code sms.nexmoReqSigSecret}).
     */
    public String getNexmoReqSigSecret()
    {
        return value("sms.nexmoReqSigSecret");
    }

    /**
     * @return the sender name or number of the SMS (key {@code sms.senderNameOrNmbr}).
     */
    public String getSenderNameOrNmbr()
    {
        return value("sms.senderNameOrNmbr");
    }

    /**
     * @return the value of the key, or null when the settings do not name it or it is blank.
     */
    /**
     * @return the SMTP client (host name or address) number {@code index} that may deliver to the
     *         inboxes (key {@code smtp.allowedClient.<index>}, counted from 0), or null.
     */
    public String getAllowedSmtpClient(int index)
    {
        // Index 2 reads the key smtp.allowedClient.2; callers count up from 0 until this returns
        // null.
        return value("smtp.allowedClient." + index);
    }

    /**
     * Missing and blank keys both give null, so callers test only for null; other values come back
     * trimmed, e.g. " abc " gives "abc".
     */
    private String value(String key)
    {
        String value = settings.getProperty(key);
        return value == null || value.isBlank() ? null : value.trim();
    }
}
