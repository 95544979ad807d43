/*
 * Streams an uploaded file as application/octet-stream, or sends a plain-text 404 when the file is
 * null. The view request parameter picks the disposition.
 */
package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A document to download, or to view in the browser (parameter {@code view=true}).
 */
public class FileDownloadResponse extends PortalResponse {

    private final UploadedFile file;

    public FileDownloadResponse(PortalRequestHandler handler, UploadedFile file) {
        super(handler);
        this.file = file;
    }

    @Override
    void send(PortalExchange exchange) {
        if (file == null) {
            respond(exchange, 404, "text/plain; charset=UTF-8", "No file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // parseBoolean yields false for a missing value or anything other than "true" in any case,
        // so the file defaults to an attachment.
        boolean inline = Boolean.parseBoolean(handler.getRequestParams().getParameter("view"));
        // URLEncoder turns spaces into "+", which the replace undoes, so "my file.pdf" goes out as
        // my%20file.pdf in the UTF-8 filename* form.
        respond(exchange, 200, "application/octet-stream", file.getBytes()).addHeader("Content-Disposition",
                (inline ? "inline" : "attachment") + "; filename*=UTF-8''" + URLEncoder.encode(file.getFileName(), StandardCharsets.UTF_8).replace("+", "%20"));
    }
}
