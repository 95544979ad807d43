package welroren.secsignersigg;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secsignerext.*;

/**
 * The parameters of a portal request (query, form and multipart fields; the first value of each
 * name), its headers, cookies and uploaded files.
 */
public class RequestParams {

    /**
     * Every getter reads the wrapped request again on each call. Nothing is cached in this class.
     */
    private final ConnectionHandler.Request request;

    public RequestParams(ConnectionHandler.Request request) {
        this.request = request;
    }

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public int getParameterCount() {
        return request.getParameters().size();
    }

    public Set<String> getParameterNames() {
        return request.getParameters().keySet();
    }

    /**
     * @return the parameters whose names start with the prefix.
     */
    public Map<String, String> getParametersWithPrefix(String prefix) {
        Map<String, String> values = new LinkedHashMap<>();
        request.getParameters().forEach((name, list) -> {
            // Only the first value of each name is kept. The result follows the iteration order of
            // the request's parameter map.
            if (name.startsWith(prefix)) values.put(name, list.get(0));
        });
        return values;
    }

    /**
     * @return the query string as sent, or null.
     */
    public String getQueryString() {
        return request.getQuery();
    }

    /**
     * @return the path of the request.
     */
    public String getRequestUri() {
        return request.getPath();
    }

    /**
     * @return the values of the header (the header once), or null without it.
     */
    public String[] getHeaders(String name) {
        String value = request.getHeader(name);
        return value == null ? null : new String[] {value};
    }

    public String getHost() {
        return request.getHeader("Host");
    }

    public String getUserAgent() {
        return request.getHeader("User-Agent");
    }

    public String getReferer() {
        return request.getHeader("Referer");
    }

    public boolean isXmlHttpRequest() {
        // The header value is compared case-insensitively, so "xmlhttprequest" also counts.
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    public String getCookieValue(String name) {
        return request.getCookie(name);
    }

    public InetAddress getClientAddress() {
        return request.getClientAddress();
    }

    /**
     * @return the user name of HTTP Basic authentication, or null without it.
     */
    public String getBasicAuthUsername() {
        String[] credentials = basicAuth();
        return credentials == null ? null : credentials[0];
    }

    /**
     * @return the password of HTTP Basic authentication, or null without it.
     */
    public String getBasicAuthPassword() {
        String[] credentials = basicAuth();
        return credentials == null || credentials.length < 2 ? null : credentials[1];
    }

    private String[] basicAuth() {
        String authorization = request.getHeader("Authorization");
        // The scheme is matched case-insensitively over six characters, "Basic " including the
        // blank, so "basic abc" is accepted.
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        // The split happens at the first colon only, so the password may itself contain colons.
        // For example, "ann:a:b" gives user "ann" and password "a:b". Without any colon the array
        // has one entry and the password is null. Base64.getDecoder throws
        // IllegalArgumentException on input that is not valid Base64.
        return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
    }

    /**
     * @param prefix whether the name is a prefix (true) or the whole part name (false).
     * @return the files uploaded under the name, in the order sent.
     */
    public List<UploadedFile> getUploadedFiles(String name, boolean prefix) {
        List<UploadedFile> files = new ArrayList<>();
        for (ConnectionHandler.Part part : request.getParts()) {
            // Parts without a file name, such as plain form fields, are skipped.
            if (part.getFileName() != null && (prefix ? part.getName().startsWith(name) : part.getName().equals(name))) {
                files.add(new UploadedFile(part.getFileName(), part.getContent()));
            }
        }
        return files;
    }

    /**
     * @return the files uploaded under names that start with the prefix, by part name.
     */
    public Map<String, UploadedFile> getUploadedFileMap(String prefix) {
        Map<String, UploadedFile> files = new LinkedHashMap<>();
        for (ConnectionHandler.Part part : request.getParts()) {
            if (part.getFileName() != null && part.getName().startsWith(prefix)) {
                // A later part with the same name replaces the file but keeps the position of the
                // first one.
                files.put(part.getName(), new UploadedFile(part.getFileName(), part.getContent()));
            }
        }
        return files;
    }
}
