package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import welroren.secsignerext.*;

/**
 * A client connection of the binary portal protocol. Each frame, in both directions, is the
 * message type, the message version and the length of the body (big-endian ints), then the body.
 * The session reads a request, creates its message ({@link #createMessage}) and processes it
 * ({@link #processMessage}), which sends the responses; they reach the client once it is done
 * (its transaction committed or rolled back). When it answers true the client needs nothing more
 * and the connection is closed, else the next request of the exchange is read. A connection
 * that stays silent for {@link #IDLE_MILLIS} is closed after {@link #onIdle}.
 */
public abstract class ClientSession implements Runnable {

    /**
     * 60000 ms is 60 s. It is the socket read timeout, so it applies to each blocking read, not
     * only between frames.
     */
    static final int IDLE_MILLIS = 60000;

    /**
     * Frame type of a bare result code ({@link #sendResultCode}); its body is the code.
     */
    static final int RESULT_CODE = 0;

    /**
     * Shared by all sessions and atomic, so sessions built concurrently still get distinct
     * numbers.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    protected Socket socket;

    /**
     * The name of the session; the log shows it with the session's number.
     */
    protected String name = "client";

    private final int number = COUNT.incrementAndGet();

    private String sessionName;

    private int messageVersion;

    /**
     * The responses of the request in process, sent to the client once it is done.
     */
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();

    private final DataOutputStream out = new DataOutputStream(answers);

    /**
     * Filled by openConnection and emptied by release when the session ends.
     */
    private final List<Connection> connections = new ArrayList<>();

    /**
     * @param server unused: the server is {@link #getServer()}.
     */
    public ClientSession(Socket socket, Object server) {
        // The server argument is ignored.
        this.socket = socket;
    }

    public abstract PortalMessage createMessage(int type, int version, MessageReader reader) throws ParseException;

    /**
     * @return true when the client needs no further processing.
     */
    public abstract boolean processMessage(PortalMessage message) throws ProcessingException;

    public void onIdle() {
    }

    public String getName() {
        // A name set through setName wins. Otherwise the name is built, e.g. name "client" and
        // number 7 give "client-7".
        return sessionName != null ? sessionName : name + "-" + number;
    }

    public void setName(String name) {
        sessionName = name;
    }

    /**
     * @return the server hub.
     */
    public static MailSender getServer() {
        return MailSender.getInstance();
    }

    /**
     * @return what the session knows of its client: its name.
     */
    protected ClientInfo getClientInfo() {
        return new ClientInfo(getName());
    }

    /**
     * @return the address of the client.
     */
    protected InetAddress getPortalInfo() {
        return socket.getInetAddress();
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            // A timeout while reading the version, length or body of a frame throws an
            // IOException. That is logged as a closed connection, without onIdle.
            s.setSoTimeout(IDLE_MILLIS);
            DataInputStream in = new DataInputStream(s.getInputStream());
            boolean done = false;
            while (!done) {
                int type;
                try {
                    // A timeout or end of stream ends the loop quietly only here, before the first
                    // int of a frame.
                    type = in.readInt();
                } catch (SocketTimeoutException e) {
                    onIdle();
                    break;
                } catch (EOFException e) {
                    break;
                }
                messageVersion = in.readInt();
                int length = in.readInt();
                // Checked before reading, since readNBytes rejects a negative length.
                if (length < 0) throw new IOException("Negative body length " + length);
                byte[] body = in.readNBytes(length);
                // readNBytes returns fewer bytes when the stream ends, so a truncated frame closes
                // the connection without an answer.
                if (body.length < length) break;
                PortalMessage message;
                try {
                    message = createMessage(type, messageVersion, new MessageReader(body));
                } catch (ParseException e) {
                    Log.error(getName() + ": " + e.getMessage());
                    // An unparsable request is answered with result code 101, and the connection
                    // is closed. The answers are written here because the finally block below is
                    // not reached.
                    sendResultCode(101);
                    answers.writeTo(s.getOutputStream());
                    break;
                }
                try {
                    done = processMessage(message);
                } finally {
                    // Responses are written even when processMessage throws. The reset makes the
                    // next request's answers start empty.
                    answers.writeTo(s.getOutputStream());
                    answers.reset();
                }
                // Pending jobs run once per request, after its responses have gone out.
                MailSender.processPendingJobs();
            }
        } catch (ProcessingException e) {
            Log.error(getName() + ": " + e.getMessage());
        } catch (IOException e) {
            Log.debug(getName() + ": connection closed: " + e);
        } finally {
            // Runs on every exit path, so connections opened by openConnection are always handed
            // back.
            release();
        }
    }

    /**
     * Sends the response to the client once the request is processed.
     *
     * @throws AccountNotFoundException when it cannot be sent.
     */
    protected void sendResponse(PortalMessage response) throws AccountNotFoundException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            response.write(new DataOutputStream(body));
            send(response.getMessageType(), body.toByteArray());
        } catch (IOException e) {
            // Any write failure reaches the caller as this exception with code 2.
            throw new AccountNotFoundException("Could not send the response to " + getName() + ": " + e.getMessage(), 2, e);
        }
    }

    /**
     * Synchronized so frames from different threads cannot interleave in the shared buffer.
     */
    private synchronized void send(int type, byte[] body) throws IOException {
        out.writeInt(type);
        // Every frame is sent as version 1, whatever version the request had.
        out.writeInt(1);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /**
     * Sends a bare result code.
     */
    protected boolean sendResultCode(int code) {
        try {
            // The code is written as four big-endian bytes, like writeInt, e.g. 101 gives 00 00 00
            // 65.
            send(RESULT_CODE, new byte[] {(byte) (code >>> 24), (byte) (code >>> 16), (byte) (code >>> 8), (byte) code});
            return true;
        } catch (IOException e) {
            Log.error(e, "Could not send the result code " + code + " to " + getName());
            return false;
        }
    }

    protected boolean sendErrorResult(int status, String description) {
        return sendErrorResult(status, description, messageVersion);
    }

    protected boolean sendErrorResult(int status, Exception e) {
        return sendErrorResult(status, e.getMessage(), messageVersion);
    }

    /**
     * Sends the error; this default sends its status as a bare result code.
     */
    protected boolean sendErrorResult(int status, String description, int version) {
        // By default the description and version are dropped; only the status reaches the client.
        return sendResultCode(status);
    }

    /**
     * @return a connection to the database, released by {@link #release()}.
     */
    protected Connection openConnection(String database) throws SQLException {
        // Recorded so that release returns it when the session ends.
        Connection con = getServer().getDatabase(database).getConnection();
        connections.add(con);
        return con;
    }

    /**
     * Releases the connections that {@link #openConnection} opened.
     */
    protected void release() {
        for (Connection con : connections) getServer().getConnectionPool("portaldb").releaseConnection(con);
        // Cleared so a second call releases nothing twice.
        connections.clear();
    }
}
