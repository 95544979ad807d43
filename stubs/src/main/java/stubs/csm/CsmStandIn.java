/*
 * Serves any path on the loopback address; every certificate it issues chains to a self-signed CA
 * made anew with each instance, and the private half of each new key is never sent back. Missing
 * headers, undecodable Base64, a bad client certificate or a missing or non-numeric keyLength all
 * end in the 400 answer.
 */
package stubs.csm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the D-Trust CSM, the outside CA at which the server requests user certificates
 * ({@code CsmClient}). A POST (any path) of the form fields {@code keyLength} and the subject fields,
 * signed by the client (headers {@code X-Client-Certificate}, {@code X-Signature}: SHA256withRSA of
 * the body, Base64), gets the certificate (DER) that its own test CA ("CN=CSM Stand-in CA", made at
 * its start) issues for a new RSA key of that length; a bad signature gets 403.
 * Start: {@code java -cp ... stubs.csm.CsmStandIn [port, default 18096]}.
 */
public final class CsmStandIn {

    private final KeyPair caKey;

    private final X509Certificate caCert;

    private CsmStandIn() throws Exception {
        caKey = rsa(2048);
        X500Name name = new X500Name("CN=CSM Stand-in CA");
        caCert = issue(name, name, caKey);
    }

    /**
     * Starts the stand-in on the loopback port (0: any free one).
     */
    public static HttpServer start(int port) throws Exception {
        CsmStandIn csm = new CsmStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/", csm::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18096);
        System.err.println("D-Trust CSM stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("X-Client-Certificate"))));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(client.getPublicKey());
            signature.update(body);
            if (!signature.verify(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("X-Signature")))) {
                send(ex, 403, "The request is not signed by the client's certificate.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.putIfAbsent(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            String[] names = {"country", "state", "locality", "organization", "orgUnit", "givenName", "surname", "commonName", "email"};
            ASN1ObjectIdentifier[] types = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.GIVENNAME, BCStyle.SURNAME,
                    BCStyle.CN, BCStyle.E};
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
            for (int i = 0; i < names.length; i++) {
                if (form.get(names[i]) != null) subject.addRDN(types[i], form.get(names[i]));
            }
            KeyPair pair = rsa(Integer.parseInt(form.get("keyLength")));
            send(ex, 200, issue(subject.build(), X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                    new KeyPair(pair.getPublic(), caKey.getPrivate())).getEncoded());
        } catch (Exception e) {
            send(ex, 400, ("Bad certificate request: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static KeyPair rsa(int length) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(length);
        return generator.generateKeyPair();
    }

    /**
     * @return the certificate of the key pair's public key, signed with its private key.
     */
    private static X509Certificate issue(X500Name subject, X500Name issuer, KeyPair keys) throws Exception {
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(63, new SecureRandom()), now, new Date(now.getTime() + 365 * 86400000L), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/pkix-cert" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
