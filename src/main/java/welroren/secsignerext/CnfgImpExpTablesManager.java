package welroren.secsignerext;

import welroren.bo.CnfgImpExpTables;

/**
 * The tables of the settings exports and imports (table CnfgImpExpTables).
 */
public class CnfgImpExpTablesManager extends BeanCopier<CnfgImpExpTables> {

    public CnfgImpExpTablesManager(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    /**
     * Returns a new instance on each call, so no entity shares state with another.
     */
    @Override
    protected CnfgImpExpTables newEntity() {
        return new CnfgImpExpTables();
    }
}
