package welroren.secsignerext;

import welroren.workflow.bo.WflPresetGrps;

/**
 * The user groups of the workflow presets (table WflPresetGrps).
 */
public class WflPresetGrpsKeyBuilder extends BeanCopier<WflPresetGrps> {

    public WflPresetGrpsKeyBuilder(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    /**
     * Each call gives a new empty bean, so no instance is shared between copies.
     */
    @Override
    protected WflPresetGrps newEntity() {
        return new WflPresetGrps();
    }
}
