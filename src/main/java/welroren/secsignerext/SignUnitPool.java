package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * The sign units that sign the requests of a {@link SignRequestQueue}: each unit that the queue
 * accepts takes requests from it in its own thread until the queue is empty.
 */
public class SignUnitPool {

    /**
     * The array is kept as given and is not copied, so the caller's later changes to its slots
     * show here.
     */
    private final SignUnit[] units;

    public SignUnitPool(SignUnit[] units) {
        this.units = units;
    }

    /**
     * Signs the hash of each request (SHA-256 of its data when it has no hash) and adds the
     * signature to its results; a request whose unit fails is tried again while its retry count
     * lasts.
     *
     * @throws SignUnitException when a request could not be signed or no unit took the requests in
     * time.
     */
    public void sign(SignRequest[] requests, int timeoutSeconds, Long signUnitId, Long userId, Long userGroupId,
            Boolean sealRequired, boolean pseudonymAllowed, Connection con) throws SignUnitException {
        SignRequestQueue queue = new SignRequestQueue(this, requests, timeoutSeconds, signUnitId, userId,
                userGroupId, sealRequired, pseudonymAllowed, false, con);
        // Only units the queue accepts get a worker thread; a unit it refuses signs nothing for
        // this call.
        for (SignUnit unit : units) {
            if (queue.accepts(unit)) {
                Thread worker = new Thread(() -> work(unit, queue), "sign unit " + unit);
                // Daemon threads do not keep the JVM from exiting if a unit is still busy when the
                // caller has gone.
                worker.setDaemon(true);
                worker.start();
            }
        }
        // The caller blocks here while the worker threads take and sign the requests.
        queue.await();
    }

    boolean hasSuitableUnit(SignRequestQueue queue) {
        for (SignUnit unit : units) {
            if (queue.accepts(unit)) return true;
        }
        return false;
    }

    /**
     * Runs in one worker thread: NoSuchElementException from takeNext is the only way a worker
     * ends without an error.
     */
    private void work(SignUnit unit, SignRequestQueue queue) {
        while (true) {
            SignRequest request;
            try {
                request = queue.takeNext(unit, true);
            } catch (NoSuchElementException e) {
                return;
            }
            // A null request means nothing was handed out this time, so takeNext is asked again at
            // once.
            if (request == null) continue;
            try {
                // A request that carries a hash is signed as given; otherwise its data is hashed,
                // giving 32 bytes with SHA-256.
                byte[] hash = request.getHash() != null ? request.getHash()
                        : MessageDigest.getInstance("SHA-256").digest(request.getData());
                SignatureResult result = new SignatureResult();
                result.setDigest(hash);
                result.setSignatureValue(unit.sign(hash));
                result.setCertificate(unit.getSigningCert().getEncoded());
                ArrayList<SignatureResult> results = new ArrayList<>();
                results.add(result);
                request.setSignatures(results);
                // The request is marked finished before it is released, so the queue sees the
                // result together with the release.
                request.setFinished(true);
                queue.release(request);
            } catch (SignUnitException e) {
                // With a retry count of 2 a request is requeued twice, and the third failure ends
                // this worker with the error.
                if (request.getRetryCount() > 0) {
                    request.setRetryCount(request.getRetryCount() - 1);
                    queue.requeue(request);
                } else {
                    // The error is set before the release, so that the queue is never seen empty
                    // without it.
                    queue.setError(e, true);
                    queue.release(request);
                    return;
                }
            } catch (NoSuchAlgorithmException | java.security.cert.CertificateEncodingException e) {
                // Digest and certificate encoding failures are not retried; they end the worker as
                // a failure that is not temporary.
                queue.setError(new SignUnitException(false, e.toString()), true);
                queue.release(request);
                return;
            }
        }
    }
}
