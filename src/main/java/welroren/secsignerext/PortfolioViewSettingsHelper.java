package welroren.secsignerext;

/**
 * Helps with the settings of the portfolio views.
 */
public class PortfolioViewSettingsHelper {

    /**
     * Neither argument is kept; the helper holds no state.
     */
    public PortfolioViewSettingsHelper(ServerContext context, RepositoryAccess repository) {
    }
}
