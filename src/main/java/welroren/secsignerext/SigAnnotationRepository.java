package welroren.secsignerext;

import welroren.bo.SigAnnotation;

/**
 * The signature annotations of the orgs; reached through the config services, and through its
 * subclass {@link SigAnnotationKeyBuilder} by the settings import and export.
 */
@Implementation
public class SigAnnotationRepository extends BeanCopier<SigAnnotation> {

    /**
     * Bound to the server context singleton; the second superclass argument is always null here.
     */
    public SigAnnotationRepository() {
        super(ServerContext.getInstance(), null);
    }

    @Override
    protected SigAnnotation newEntity() {
        return new SigAnnotation();
    }
}
