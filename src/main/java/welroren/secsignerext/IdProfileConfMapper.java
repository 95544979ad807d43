package welroren.secsignerext;

import welroren.user.bo.IdProfileConf;

/**
 * The ID profile configurations; reached through the config services.
 */
@Implementation
public class IdProfileConfMapper extends BusinessLogic<IdProfileConf> {

    /**
     * @return a new default ID profile configuration of the org.
     */
    public static IdProfileConf findById(Long orgId) {
        // No stored configuration is read; each call returns a fresh object carrying only the org
        // id.
        IdProfileConf conf = new IdProfileConf();
        conf.setOrgId(orgId);
        return conf;
    }
}
