package welroren.secsignerext;

/**
 * Serves the setup wizard: the database connection test of {@link ConnectionTestHandler}, in a
 * session named after the setup-wizard server.
 */
public class SetupWizardHandler extends ConnectionTestHandler
{
    public SetupWizardHandler(WebConnection connection)
    {
        // Adds nothing; every behaviour comes from the connection test superclass.
        super(connection);
    }
}
