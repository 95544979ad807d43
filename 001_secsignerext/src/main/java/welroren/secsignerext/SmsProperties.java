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
        return Integer.parseInt(settings.getProperty("web.maxConnections", "100").trim());
    }
}
