package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.PFViewSettings;

/**
 * The settings of the portfolio views (table PFViewSettings).
 */
public class PortfolioViewSettingsDao extends BusinessLogic<PFViewSettings> {

    public PortfolioViewSettingsDao(ServerContext context, RepositoryAccess repository) {
    }

    /**
     * @return the settings of the kind for the id, or disabled settings when there are none.
     */
    public PortfolioViewSettings load(ViewSettingType type, Long portfolioId, Connection con) throws SQLException {
        PFViewSettings pattern = new PFViewSettings();
        pattern.setPortfolioId(portfolioId);
        pattern.setViewSettingType(type.getValue());
        List<PFViewSettings> found = findByPattern(pattern, con);
        // When no row matches, new settings for the id and kind are returned. When several rows
        // match, only the first one found is used.
        return found.isEmpty() ? new PortfolioViewSettings(portfolioId, type) : PFViewSettingsMapper.fromPFViewSettings(found.get(0));
    }
}
