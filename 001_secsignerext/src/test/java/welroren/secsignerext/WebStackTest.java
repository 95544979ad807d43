package welroren.secsignerext;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.ConnectionHandler.Part;
import welroren.secsignerext.ConnectionHandler.Request;
import welroren.secsignerext.ConnectionHandler.Response;

public class WebStackTest {

    /** A server whose handler answers with what it read of each request. */
    static class EchoServer extends BaseWebServer {
        EchoServer() throws JobException {
            super(false, false);
        }

        @Override
        public String getServiceName() {
            return "Echo";
        }

        @Override
        protected WebConnection createConnection(Socket socket) {
            return new WebConnection(this, socket) {
                @Override
                protected ConnectionHandler createHandler() {
                    return new ConnectionHandler(this) {
                        @Override
                        protected Response handle(Request r) throws ServiceException {
                            if (r.getPath().equals("/fail")) throw new ServiceException("no such thing", 404);
                            Part file = r.getPart("file");
                            return Response.text(200, r.getMethod() + " " + r.getPath() + " a=" + r.getParameter("a") + " b=" + r.getParameter("b")
                                    + " c=" + r.getCookie("c") + " file=" + (file == null ? null : file.getFileName() + ":" + new String(file.getContent(), UTF_8)))
                                    .addHeader("Set-Cookie", "s=1");
                        }
                    };
                }
            };
        }
    }

    @Test
    void servesRequestsOnOneConnectionWithQueryFormCookiesAndUploads() throws Exception {
        new ServerContext(new Properties(), Map.of());
        EchoServer server = new EchoServer();
        server.listen("127.0.0.1", 0);
        try {
            String multipart = "--XY\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nfield\r\n"
                    + "--XY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XY--\r\n";
            String answer = exchange(server.getLocalPort(), "GET /x?a=1%202 HTTP/1.1\r\nCookie: c=3; d=4\r\n\r\n"
                    + "POST /form HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 8\r\n\r\nb=%C3%A4"
                    + "POST /up HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XY\r\nContent-Length: " + multipart.length() + "\r\n\r\n" + multipart
                    + "GET /fail HTTP/1.1\r\nConnection: close\r\n\r\n");
            assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
            assertTrue(answer.contains("Set-Cookie: s=1\r\n"), answer);
            assertTrue(answer.contains("\r\n\r\nGET /x a=1 2 b=null c=3 file=null"), answer);
            assertTrue(answer.contains("\r\n\r\nPOST /form a=null b=\u00e4 c=null file=null"), answer);
            assertTrue(answer.contains("\r\n\r\nPOST /up a=null b=field c=null file=f.txt:line1\r\nline2HTTP/1.1 404 Not Found\r\n"), answer);
            assertTrue(answer.endsWith("Connection: close\r\n\r\nno such thing"), answer);
            assertTrue(exchange(server.getLocalPort(), "nonsense\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request\r\n"));
        } finally {
            server.close();
        }
    }

    /** Sends the bytes and reads the answer until the server closes the connection. */
    public static String exchange(int port, String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }
}
