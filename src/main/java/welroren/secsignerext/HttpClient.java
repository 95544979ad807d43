/*
 * Sends one HTTP(S) request over a new connection, optionally through a proxy and optionally
 * accepting any server certificate, then reads the whole response into an HttpFile. A status of
 * 400 or more, or of 300 or more when redirects are followed, becomes an IOException that carries
 * the body text. The content type, charset, file name, encoding and modification time come from
 * the response headers.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends HTTP requests.
 */
public final class HttpClient {

    private HttpClient() {
    }

    /**
     * @param headers the request headers, or null.
     * @param body the request body, or null.
     * @param checkCertificates whether the server's TLS certificate is checked.
     * @param timeoutMillis the connect and read timeout, 0: none.
     * @param maxBytes the most bytes of the response body that are read.
     * @param userAgent the User-Agent header, or null for Java's.
     * @param logBody whether the response body is logged.
     * @return the response; a status other than 2xx (or 3xx when redirects are not followed) is an
     * IOException.
     */
    public static HttpFile send(String url, String method, Map<String, String> headers, byte[] body,
            String bodyType, boolean followRedirects, boolean checkCertificates, HttpSettings settings,
            int timeoutMillis, int maxBytes, String userAgent, boolean logBody) throws IOException {
        // Without settings, NO_PROXY sends the request directly and ignores any proxy that the JVM
        // would otherwise select.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(
                settings == null ? java.net.Proxy.NO_PROXY : settings.getProxy());
        // Only HTTPS connections get the accept-all socket factory, so a plain HTTP URL ignores
        // checkCertificates.
        if (!checkCertificates && con instanceof HttpsURLConnection) trustAll((HttpsURLConnection) con);
        con.setRequestMethod(method);
        con.setInstanceFollowRedirects(followRedirects);
        con.setConnectTimeout(timeoutMillis);
        con.setReadTimeout(timeoutMillis);
        if (userAgent != null) con.setRequestProperty("User-Agent", userAgent);
        // These are set after User-Agent, so a User-Agent entry in headers replaces the userAgent
        // argument.
        if (headers != null) headers.forEach(con::setRequestProperty);
        if (body != null) {
            con.setDoOutput(true);
            // This is set after the headers, so bodyType overrides a Content-Type in headers; when
            // body is null, bodyType is ignored.
            if (bodyType != null) con.setRequestProperty("Content-Type", bodyType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        int status = con.getResponseCode();
        // An error status keeps its body in the error stream, which may be null; the empty-array
        // fallback below covers that case.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        byte[] content = in == null ? new byte[0] : StreamUtil.readAll(in).clone();
        if (content.length > maxBytes) throw new IOException("The response of " + url + " is too long.");
        if (logBody) Log.debug("Response of " + url + ": " + new String(content, java.nio.charset.StandardCharsets.UTF_8));
        // For example, a 302 throws when followRedirects is true, because the connection did not
        // resolve it, but it is returned as a normal response when followRedirects is false.
        if (status >= 400 || (followRedirects && status >= 300)) {
            throw new IOException("HTTP " + status + " from " + url + ": "
                    + new String(content, java.nio.charset.StandardCharsets.UTF_8));
        }
        String type = con.getContentType();
        String charset = null;
        if (type != null && type.toLowerCase().contains("charset=")) {
            // Takes the text after "charset=" up to the next semicolon; for example, "text/html;
            // charset=UTF-8; x=1" gives "UTF-8".
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
        }
        String disposition = con.getHeaderField("Content-Disposition");
        // Takes everything after "filename=" with the quotes removed; for example, attachment;
        // filename="a.pdf" gives a.pdf.
        String fileName = disposition != null && disposition.contains("filename=")
                ? disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim() : null;
        return new HttpFile(type, con.getLastModified() == 0 ? null : new Date(con.getLastModified()), content,
                fileName, con.getContentEncoding(), charset);
    }

    /**
     * Gives only this connection a socket factory whose trust manager accepts every client and
     * server chain, and a host name verifier that accepts any host.
     */
    private static void trustAll(HttpsURLConnection con) throws IOException {
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            con.setSSLSocketFactory(tls.getSocketFactory());
            con.setHostnameVerifier((host, session) -> true);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
