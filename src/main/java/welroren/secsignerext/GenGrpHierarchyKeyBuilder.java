package welroren.secsignerext;

import welroren.mobile.bo.GenGrpHierarchy;

/**
 * The hierarchy of the orgs' generic user groups (table GenGrpHierarchy).
 */
public class GenGrpHierarchyKeyBuilder extends BeanCopier<GenGrpHierarchy> {

    public GenGrpHierarchyKeyBuilder(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    @Override
    protected GenGrpHierarchy newEntity() {
        // Each call gives a new, empty entity.
        return new GenGrpHierarchy();
    }
}
