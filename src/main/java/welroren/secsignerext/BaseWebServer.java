package welroren.secsignerext;

/**
 * A web server that serves as many connections at once as the settings allow
 * ({@link SmsProperties#getMaxConnections()}).
 */
public abstract class BaseWebServer extends WebServer
{
    /**
     * @param filterServers see {@link WebServer#WebServer(boolean)}.
     * @param secondFlag the second base-server flag; like filterServers, no code of the project gives
     *                   it a meaning, so this server does not read it.
     */
    public BaseWebServer(boolean filterServers, boolean secondFlag) throws JobException
    {
        super(filterServers);
    }

    /**
     * The limit is read from the settings each time this is called and passed through as is, with
     * no floor or cap here.
     */
    @Override
    protected int getMaxConnections(SmsProperties smsProperties)
    {
        return smsProperties.getMaxConnections();
    }
}
