package welroren.secsignerext;

import java.util.Base64;
import java.util.Map;

import welroren.bo.SigAnnotation;

/**
 * The signature annotation DAO of the settings import and export.
 */
public class SigAnnotationKeyBuilder extends SigAnnotationRepository {

    public static SigAnnotationKeyBuilder getInstance() {
        return DaoFactory.get(SigAnnotationKeyBuilder.class);
    }

    /**
     * @return the attributes of the annotation, its images Base64 encoded under the names that the import decodes.
     */
    public static Map<String, Object> toExportMap(SigAnnotation annotation) {
        Map<String, Object> map = BaseRestResource.toAttributeMap(annotation);
        // The raw image attributes give way to Base64 strings under lower-case keys; a missing
        // image still gets its key, with a null value.
        map.remove("signerIconImg");
        map.remove("backgroundImg");
        map.put("signericonimg", annotation.getSignerIconImage() == null ? null : Base64.getEncoder().encodeToString(annotation.getSignerIconImage()));
        map.put("backgroundimg", annotation.getBackgroundImage() == null ? null : Base64.getEncoder().encodeToString(annotation.getBackgroundImage()));
        return map;
    }
}
