/*
 * Stand-in for the FIDO Alliance Metadata Service (MDS3, https://mds.fidoalliance.org), reached
 * through the HTTP proxy that the server's settings name (http.proxyHost, http.proxyPort). It is
 * the proxy: every GET, whatever URL it names, answers the metadata BLOB, a JSON Web Token (RS256,
 * signed with a key made at the start) whose payload it builds at the start: three authenticator
 * models, one per kind of identifier (AAGUID, AAID, attestation key identifiers), with status
 * reports. Start: java -cp target/classes stubs.fido.FidoMetadataService [port, default 18090]
 */
package stubs.fido;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;
import java.util.UUID;

public final class FidoMetadataService {

    private final ServerSocket server;

    private final byte[] blob;

    public FidoMetadataService(int port) throws IOException, GeneralSecurityException {
        // The serial number is always 1 here, while the real MDS3 service raises no with each new
        // BLOB it publishes.
        this.blob = createBlob(1);
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Answers the connections until the socket is closed.
     */
    public void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                int c;
                while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) head.append((char) c);
                OutputStream out = socket.getOutputStream();
                boolean get = head.toString().startsWith("GET ");
                out.write(((get ? "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + blob.length
                        : "HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0") + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (get) out.write(blob);
                out.flush();
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("FIDO metadata stand-in: " + e);
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * @return the signed BLOB of the table of contents with the serial number.
     */
    static byte[] createBlob(int no) throws GeneralSecurityException {
        String reports = "[{\"status\":\"FIDO_CERTIFIED_L1\",\"effectiveDate\":\"" + LocalDate.now().minusDays(30) + "\",\"certificationDescriptor\":\"Stand-in key\",\"certificateNumber\":\"FIDO20000001\"},"
                + "{\"status\":\"FIDO_CERTIFIED\",\"effectiveDate\":\"" + LocalDate.now().minusDays(60) + "\"}]";
        String aaguid = UUID.nameUUIDFromBytes("stand-in authenticator".getBytes(StandardCharsets.UTF_8)).toString();
        String payload = "{\"legalHeader\":\"Metadata of the FIDO metadata stand-in.\",\"no\":" + no + ",\"nextUpdate\":\"" + LocalDate.now().plusDays(30) + "\",\"entries\":["
                + "{\"aaguid\":\"" + aaguid + "\",\"metadataStatement\":{\"description\":\"Stand-in FIDO2 Key\",\"protocolFamily\":\"fido2\",\"authenticatorVersion\":1,"
                + "\"userVerificationDetails\":[[{\"userVerificationMethod\":\"presence_internal\"}]],\"authenticatorGetInfo\":{\"versions\":[\"FIDO_2_0\"],"
                + "\"extensions\":[\"credProtect\",\"hmac-secret\"],\"aaguid\":\"" + aaguid.replace("-", "") + "\",\"options\":{\"rk\":true,\"up\":true,\"uv\":true,\"credMgmt\":true}}},"
                + "\"statusReports\":" + reports + ",\"biometricStatusReports\":[{\"certLevel\":1,\"modality\":\"fingerprint_internal\",\"effectiveDate\":\"" + LocalDate.now() + "\"}]},"
                + "{\"aaid\":\"4e4e#0001\",\"metadataStatement\":{\"description\":\"Stand-in UAF Authenticator\",\"protocolFamily\":\"uaf\",\"userVerificationDetails\":[[{\"userVerificationMethod\":\"fingerprint_internal\"}]]},"
                + "\"statusReports\":[{\"status\":\"NOT_FIDO_CERTIFIED\",\"effectiveDate\":\"" + LocalDate.now() + "\"}]},"
                + "{\"attestationCertificateKeyIdentifiers\":[\"a1b2c3d4e5f60718293a4b5c6d7e8f9012345678\"],\"metadataStatement\":{\"description\":\"Stand-in U2F Token\",\"protocolFamily\":\"u2f\","
                + "\"userVerificationDetails\":[[{\"userVerificationMethod\":\"presence_internal\"}]]},\"statusReports\":" + reports + "}]}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The JWT header carries only alg and typ, unlike the real MDS3 BLOB, whose header holds
        // the signing certificate chain in x5c; the key is new for each BLOB and published
        // nowhere, so a client cannot check the signature as it would against the real service.
        String signed = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return (signed + "." + b64.encodeToString(signature.sign())).getBytes(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        FidoMetadataService service = new FidoMetadataService(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        System.err.println("FIDO metadata stand-in (HTTP proxy) listening on 127.0.0.1:" + service.getPort());
        service.serve();
    }
}
