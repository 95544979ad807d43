package welroren.secsignerext;

import welroren.mobile.bo.UsrGrpExtGrpMap;

/**
 * The mappings of the orgs' generic user groups to outside directory groups (table UsrGrpExtGrpMap).
 */
public class UsrGrpExtGrpMapKeyBuilder extends BeanCopier<UsrGrpExtGrpMap> {

    /**
     * The context and repository are passed to BeanCopier unchanged.
     */
    public UsrGrpExtGrpMapKeyBuilder(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    /**
     * Returns a new instance on every call.
     */
    @Override
    protected UsrGrpExtGrpMap newEntity() {
        return new UsrGrpExtGrpMap();
    }
}
