/*
 * Renders the page of a shared-access link as an HTML list: each folder as a plain item, each
 * document as a link back to the portal's viewsharedcontent request that carries the link's
 * secret, the password and the document's id. Items of other types are skipped, and a null item
 * list gives an empty list.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

/**
 * The page of a shared-access link: the shared folders and documents, each document with the link
 * that downloads it.
 */
public class SharedContentResponse extends PortalResponse {

    private final List<PortalItem> items;

    public SharedContentResponse(PortalRequestHandler handler, List<PortalItem> items, boolean completeAccess, Connection connection) {
        super(handler);
        this.items = items;
    }

    @Override
    void send(PortalExchange exchange) {
        StringBuilder body = new StringBuilder("<ul>\n");
        RequestParams params = handler.getRequestParams();
        // Takes pwd first and falls back to encr, so either the password typed on the login page
        // or the one already in the link is passed on into every document link.
        String pwd = params.getParameter("pwd") == null ? params.getParameter("encr") : params.getParameter("pwd");
        if (items != null) {
            for (PortalItem item : items) {
                if (item instanceof Folder) {
                    Folder folder = (Folder) item;
                    body.append("<li class=\"folder\">").append(html(folder.getDisplayName())).append("</li>\n");
                } else if (item instanceof SdeDocument) {
                    SdeDocument doc = (SdeDocument) item;
                    body.append("<li class=\"document\"><a href=\"/portal?request=viewsharedcontent&amp;secret=")
                            .append(html(params.getParameter("secret"))).append("&amp;encr=").append(pwd == null ? "" : html(pwd))
                            .append("&amp;resourceid=").append(doc.getId()).append("&amp;resourcetype=201\">")
                            .append(html(doc.getName())).append("</a></li>\n");
                }
            }
        }
        sendPage(exchange, "Shared content", body.append("</ul>\n").toString());
    }
}
