package welroren.secsignerext;

import welroren.bo.SigAnnotation;

/**
 * The signature annotations of the orgs; reached through the config services.
 */
@Implementation
public class SigAnnotationRepository extends BusinessLogic<SigAnnotation> {
}
