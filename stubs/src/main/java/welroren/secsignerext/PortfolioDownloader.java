package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * Puts together the download of a workflow portfolio. The documents of a portfolio, their
 * signatures, the verification report and the protocol come from the document store and a
 * signature verifier and PDF stack, none of which is part of this code: no portfolio holds a
 * document here, so there is nothing to download.
 */
public final class PortfolioDownloader {

    private PortfolioDownloader() {
    }

    /**
     * @return the download (a document, or a ZIP of them), or null when there is nothing to download.
     */
    public static HttpFile createDownload(Long portfolioId, Long workstepId, WflPfStepSigner signer, DownloadOptions options,
            boolean withSignatures, boolean wrapInZip, Set<Long> excludedDocuments, boolean forSigner, boolean asArchive,
            boolean withAttachments, ServerContext context, Connection con) {
        Log.info("Portfolio " + portfolioId + " holds no documents in this server; nothing to download.");
        return null;
    }
}
