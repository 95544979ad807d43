package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A table that a settings export or import ({@link ConfigImpExport}) holds.
 */
public class CnfgImpExpTables extends BusinessObject {

    /**
     * The export or import whose data holds this table, by its id.
     */
    private Long configImpExportId;

    private String tableName;

    public void setConfigImpExportId(Long configImpExportId) {
        this.configImpExportId = configImpExportId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
