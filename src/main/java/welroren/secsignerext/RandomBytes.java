package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * A source of random bytes for keys, states and nonces.
 */
public class RandomBytes {

    private final SecureRandom random = new SecureRandom();

    /**
     * A count of 0 gives an empty array; a negative count throws NegativeArraySizeException.
     */
    public byte[] nextBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
