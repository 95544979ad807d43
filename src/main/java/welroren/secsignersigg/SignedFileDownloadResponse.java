package welroren.secsignersigg;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * A document that the user downloads to sign it with the signing client, which sends the
 * signature back to the portal (request {@code reqUploadQualSig}).
 */
public class SignedFileDownloadResponse extends FileDownloadResponse {

    public SignedFileDownloadResponse(PortalRequestHandler handler, SdeDocument document, UploadedFile file, String portalUrl) {
        // The download itself is the one FileDownloadResponse makes for the given file.
        super(handler, file);
    }
}
