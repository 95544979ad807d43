package welroren.secsignerext;

import welroren.bo.ConfigImpExport;

/**
 * The settings exports and staged imports of the orgs (table ConfigImpExport).
 */
public class ConfigImpExportManager extends BeanCopier<ConfigImpExport> {

    public ConfigImpExportManager(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    @Override
    protected ConfigImpExport newEntity() {
        return new ConfigImpExport();
    }
}
