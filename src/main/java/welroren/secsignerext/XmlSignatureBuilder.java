package welroren.secsignerext;

/**
 * Builds XML signatures.
 */
public class XmlSignatureBuilder {

    /**
     * Where the signature stands: enveloped in the signed document.
     */
    public enum SignatureType {
        /**
         * The only placement offered.
         */
        ENVELOPED_SIG
    }
}
