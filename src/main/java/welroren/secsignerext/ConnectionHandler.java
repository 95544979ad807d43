package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the HTTP/1.1 requests of one {@link WebConnection}. It reads each request (request line,
 * headers, a body of Content-Length bytes) into a {@link Request}, hands it to
 * {@link #handle(Request)} and writes the {@link Response} back with its Content-Length. The
 * connection stays open for the next request while {@link #isKeepAlive()} and the client (HTTP/1.1
 * without {@code Connection: close}) allow it.
 * <p>
 * A subclass answers in {@link #handle(Request)}: a {@link ServiceException} thrown there is
 * answered with its status and message, any other exception with 500. A request that cannot be
 * read is answered with 400 and the connection is closed.
 */
public abstract class ConnectionHandler
{
    /**
     * How long an open connection waits for the next request, in milliseconds.
     */
    private static final int IDLE_TIMEOUT = 60000;

    /**
     * The connection that this handler serves.
     */
    protected final WebConnection connection;

    /**
     * The request being answered.
     */
    private Request request;

    protected ConnectionHandler(WebConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Called once, before the first request of the connection.
     */
    protected void initialize()
    {
    }

    /**
     * @return whether the connection stays open for the next request after a response.
     */
    protected boolean isKeepAlive()
    {
        return true;
    }

    /**
     * Answers one request.
     */
    protected abstract Response handle(Request request) throws Exception;

    /**
     * @return the request being answered.
     */
    protected Request getRequest()
    {
        return request;
    }

    /**
     * Reads and answers the requests of the connection until it closes.
     */
    void serve() throws IOException
    {
        // The timeout applies to every blocking read, mid-request too. A client that stays silent
        // for 60 s ends serve with a SocketTimeoutException.
        connection.socket.setSoTimeout(IDLE_TIMEOUT);
        InputStream in = new BufferedInputStream(connection.socket.getInputStream());
        OutputStream out = new BufferedOutputStream(connection.socket.getOutputStream());
        initialize();
        boolean open = true;
        while (open)
        {
            String line = readLine(in);
            if (line == null)
            {
                // An end of stream before a request line closes quietly, without a response.
                return;
            }
            if (line.isEmpty())
            {
                // Empty lines before a request line are skipped, as HTTP/1.1 allows.
                continue;
            }
            try
            {
                // Stored before answering, so that handle can see the request through getRequest.
                request = readRequest(line, in, out);
            }
            catch (ServiceException e)
            {
                write(Response.text(e.getStatus(), e.getMessage()), false, out);
                // After a malformed request the stream position is unknown, so the connection is
                // closed. An IOException, such as a short body, leaves serve without any response.
                return;
            }
            // Decided before writing, so that the last response carries Connection: close.
            open = isKeepAlive() && request.keepAlive;
            write(answer(request), open, out);
        }
    }

    private Response answer(Request request)
    {
        try
        {
            return handle(request);
        }
        catch (ServiceException e)
        {
            return Response.text(e.getStatus(), e.getMessage());
        }
        catch (Exception e)
        {
            Log.error(e, connection.connectionName + ": " + request.method + " " + request.path + " failed");
            return Response.text(500, "Internal server error");
        }
    }

    private Request readRequest(String line, InputStream in, OutputStream out) throws IOException, ServiceException
    {
        // Split on single spaces. "GET /a HTTP/1.1" gives three parts; a doubled space gives more
        // parts and a 400.
        String[] requestLine = line.split(" ");
        if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/"))
        {
            throw new ServiceException("Bad request line: " + line, 400);
        }
        // Case-insensitive, so "content-length" and "Content-Length" find the same header.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in))
        {
            int colon = header.indexOf(':');
            if (colon <= 0)
            {
                throw new ServiceException("Bad header: " + header, 400);
            }
            // Repeated headers are joined with ", ". A repeated Content-Length such as "5, 5" then
            // fails to parse and is answered with 400.
            headers.merge(header.substring(0, colon).trim(), header.substring(colon + 1).trim(), (a, b) -> a + ", " + b);
        }
        if (headers.containsKey("Transfer-Encoding"))
        {
            // Chunked and other transfer codings are not decoded; the client gets 411.
            throw new ServiceException("Only bodies with a Content-Length are read", 411);
        }
        int length;
        try
        {
            // A missing Content-Length means an empty body.
            length = Integer.parseInt(headers.getOrDefault("Content-Length", "0"));
        }
        catch (NumberFormatException e)
        {
            throw new ServiceException("Bad Content-Length", 400);
        }
        // 100 Continue is sent only when a body is expected, so a waiting client then sends it.
        if (length > 0 && "100-continue".equalsIgnoreCase(headers.get("Expect")))
        {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
            out.flush();
        }
        // Blocks until length bytes have arrived or the stream ends.
        byte[] body = in.readNBytes(length);
        if (body.length < length)
        {
            throw new EOFException("The connection closed within the request body");
        }
        // Only an exact "HTTP/1.1" keeps the connection open; HTTP/1.0 closes after one response
        // even with a Keep-Alive header.
        boolean keepAlive = requestLine[2].equals("HTTP/1.1") && !"close".equalsIgnoreCase(headers.get("Connection"));
        try
        {
            return new Request(requestLine[0], requestLine[1], headers, body, connection.socket.getInetAddress(), keepAlive);
        }
        catch (IllegalArgumentException e)
        {
            // Covers a multipart body without a boundary, an unclosed multipart body and bad
            // percent escapes that URLDecoder rejects.
            throw new ServiceException("Bad request: " + e.getMessage(), 400);
        }
    }

    /**
     * @return the line without its CR LF, or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // A line ends at LF, and a trailing CR is dropped. ISO-8859-1 maps every byte to one char,
        // so decoding never fails.
        while ((b = in.read()) != '\n')
        {
            if (b < 0)
            {
                // At end of stream a partial line is still returned; only an empty one gives null.
                return line.size() == 0 ? null : line.toString(ISO_8859_1);
            }
            line.write(b);
        }
        String text = line.toString(ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    static void write(Response response, boolean keepAlive, OutputStream out) throws IOException
    {
        // An unlisted status gets the reason "Status", e.g. "HTTP/1.1 409 Status".
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        if (response.contentType != null)
        {
            head.append("Content-Type: ").append(response.contentType).append("\r\n");
        }
        for (String[] header : response.headers)
        {
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        // Always written, because Response never keeps a null body; an empty body gives 0.
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        if (!keepAlive)
        {
            head.append("Connection: close\r\n");
        }
        // Header names and values go out as given, so they must not contain CR or LF.
        out.write(head.append("\r\n").toString().getBytes(UTF_8));
        out.write(response.body);
        out.flush();
    }

    private static String reason(int status)
    {
        switch (status)
        {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 411: return "Length Required";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }

    /**
     * One HTTP request as the handler gets it. Parameters come from the query and from a body of
     * type {@code application/x-www-form-urlencoded} or the fields of a {@code multipart/form-data}
     * body (URL-decoded, UTF-8); the parts of a multipart body, files included, are
     * {@link #getPart(String)}.
     */
    public static class Request
    {
        private final String method;

        private final String path;

        private final String query;

        private final Map<String, String> headers;

        private final Map<String, List<String>> parameters = new LinkedHashMap<>();

        private final Map<String, String> cookies = new LinkedHashMap<>();

        private final List<Part> parts = new ArrayList<>();

        private final byte[] body;

        private final InetAddress clientAddress;

        /**
         * Whether the client keeps the connection open after the response.
         */
        final boolean keepAlive;

        Request(String method, String target, Map<String, String> headers, byte[] body, InetAddress clientAddress, boolean keepAlive)
        {
            // The target is split at the first '?'. The path is not URL-decoded.
            int mark = target.indexOf('?');
            this.method = method;
            this.path = mark < 0 ? target : target.substring(0, mark);
            this.query = mark < 0 ? null : target.substring(mark + 1);
            // A view of the case-insensitive map, so getHeader ignores case.
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
            this.clientAddress = clientAddress;
            this.keepAlive = keepAlive;
            // Query parameters are added before body parameters, so getParameter returns the
            // query's value when a name occurs in both.
            addForm(query);
            String contentType = headers.getOrDefault("Content-Type", "");
            // startsWith allows a "; charset=..." suffix, but the body is always decoded as UTF-8.
            // The match is case-sensitive.
            if (contentType.startsWith("application/x-www-form-urlencoded"))
            {
                addForm(new String(body, UTF_8));
            }
            else if (contentType.startsWith("multipart/form-data"))
            {
                // The boundary may be quoted; it ends at a quote or a semicolon. boundary="abc"
                // gives abc.
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
                if (!boundary.find())
                {
                    throw new IllegalArgumentException("multipart body without a boundary");
                }
                readParts(boundary.group(1));
            }
            // Cookie values are not decoded. A later cookie of the same name overwrites an earlier
            // one, and pairs without a name before '=' are ignored.
            for (String cookie : headers.getOrDefault("Cookie", "").split(";"))
            {
                int eq = cookie.indexOf('=');
                if (eq > 0)
                {
                    cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                }
            }
        }

        private void addForm(String form)
        {
            if (form == null || form.isEmpty())
            {
                return;
            }
            for (String pair : form.split("&"))
            {
                int eq = pair.indexOf('=');
                // URLDecoder turns '+' into a space. A pair without '=' gets the value "".
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                addParameter(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }

        private void addParameter(String name, String value)
        {
            parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        private void readParts(String boundary)
        {
            byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0)
            {
                int start = pos + delimiter.length;
                // "--" right after a delimiter closes the body, as does a body with fewer than two
                // bytes left.
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
                {
                    return;
                }
                // Skips the CR LF after the delimiter.
                start += 2;
                int next = indexOf(body, delimiter, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
                // The part's head must end at a blank line before the next delimiter.
                if (next < 0 || headEnd < 0 || headEnd > next)
                {
                    throw new IllegalArgumentException("multipart body not closed");
                }
                String head = new String(body, start, headEnd - start, UTF_8);
                // Content runs from after CR LF CR LF up to, but not including, the CR LF before
                // the next delimiter, i.e. headEnd + 4 to next - 2.
                Part part = new Part(match(head, "(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\""),
                        match(head, "(?i)filename=\"([^\"]*)\""), match(head, "(?i)content-type:\\s*([^\r\n]+)"),
                        Arrays.copyOfRange(body, headEnd + 4, next - 2));
                parts.add(part);
                // Only named parts without a file name become parameters. Files are reached
                // through getPart.
                if (part.fileName == null && part.name != null)
                {
                    addParameter(part.name, new String(part.content, UTF_8));
                }
                pos = next;
            }
        }

        private static String match(String text, String regex)
        {
            Matcher m = Pattern.compile(regex).matcher(text);
            return m.find() ? m.group(1).trim() : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from)
        {
            // Returns -1 when the pattern is longer than the remaining data.
            outer:
            for (int i = from; i <= data.length - pattern.length; i++)
            {
                for (int j = 0; j < pattern.length; j++)
                {
                    if (data[i + j] != pattern[j])
                    {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /**
         * @return the method, e.g. GET or POST.
         */
        public String getMethod()
        {
            return method;
        }

        /**
         * @return the path of the request target as sent, without the query.
         */
        public String getPath()
        {
            return path;
        }

        /**
         * @return the query of the request target as sent (without '?'), or null.
         */
        public String getQuery()
        {
            return query;
        }

        /**
         * @return the first value of the parameter, or null.
         */
        public String getParameter(String name)
        {
            List<String> values = parameters.get(name);
            // A list exists only after a value was added, so get(0) never fails.
            return values == null ? null : values.get(0);
        }

        /**
         * @return all parameters with all their values, in the order sent.
         */
        public Map<String, List<String>> getParameters()
        {
            // The map itself is returned, not a copy, so changes to it show in later getParameter
            // calls.
            return parameters;
        }

        /**
         * @return the value of the header (name in any case; repeated headers joined by ", "), or null.
         */
        public String getHeader(String name)
        {
            return headers.get(name);
        }

        /**
         * @return the value of the cookie, or null.
         */
        public String getCookie(String name)
        {
            return cookies.get(name);
        }

        /**
         * @return the first part of a multipart/form-data body of that name, or null.
         */
        public Part getPart(String name)
        {
            // name must not be null. Parts without a name never match.
            return parts.stream().filter(p -> name.equals(p.name)).findFirst().orElse(null);
        }

        /**
         * @return the uploaded file of that part name, or null.
         */
        public HttpFile getUploadedPart(String name)
        {
            Part part = getPart(name);
            // Wraps any part, plain fields too; their file name is null.
            return part == null ? null : new HttpFile(part.contentType, null, part.content, part.fileName, null, null);
        }

        /**
         * @return all parts of a multipart/form-data body.
         */
        public List<Part> getParts()
        {
            return parts;
        }

        /**
         * @return the address of the client.
         */
        public InetAddress getClientAddress()
        {
            return clientAddress;
        }
    }

    /**
     * One part of a multipart/form-data body: a form field or an uploaded file.
     */
    public static class Part
    {
        private final String name;

        private final String fileName;

        private final String contentType;

        private final byte[] content;

        Part(String name, String fileName, String contentType, byte[] content)
        {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.content = content;
        }

        /**
         * @return the form field name of the part.
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return the file name of an uploaded file, or null for a plain field.
         */
        public String getFileName()
        {
            return fileName;
        }

        public byte[] getContent()
        {
            return content;
        }
    }

    /**
     * The answer to a request: status, content type, further headers (e.g. Set-Cookie, Location)
     * and body. Content-Length and Connection are written by the handler.
     */
    public static class Response
    {
        private final int status;

        private final String contentType;

        private final byte[] body;

        private final List<String[]> headers = new ArrayList<>();

        /**
         * @param contentType the Content-Type, or null for none.
         * @param body        the body, or null for none.
         */
        public Response(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            // A null body becomes an empty array, so write can always take its length.
            this.body = body == null ? new byte[0] : body;
        }

        /**
         * @return a response with a UTF-8 text/plain body.
         */
        public static Response text(int status, String text)
        {
            return new Response(status, "text/plain; charset=UTF-8", text == null ? null : text.getBytes(UTF_8));
        }

        /**
         * Adds a header; a name may be added more than once (Set-Cookie).
         *
         * @return this response.
         */
        public Response addHeader(String name, String value)
        {
            // Content-Type, Content-Length and Connection must not be added here, because write
            // emits them itself and they would appear twice.
            headers.add(new String[] {name, value});
            return this;
        }
    }
}
