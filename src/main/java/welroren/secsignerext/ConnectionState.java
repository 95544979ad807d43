package welroren.secsignerext;

/**
 * What a connection test found on an open connection: the database product and its version.
 */
public class ConnectionState
{
    private final String product;

    private final String version;

    public ConnectionState(String product, String version)
    {
        this.product = product;
        this.version = version;
    }

    @Override
    public String toString()
    {
        // The test answer shows this text, for example "H2 2.1"; a part that is null prints as
        // "null".
        return product + " " + version;
    }
}
