package welroren.mobile.portal.bo;

import welroren.secsignersigg.HashValue;

/**
 * The hashes of an uploaded document: its content hash and, for a signed upload, the hash of its
 * signature.
 */
public class DocHashSig {

    private byte[] contentHash;

    /**
     * The signature's hash for a signed upload; SdeDocument.getHashSig fills it from its stored
     * hash.
     */
    private HashValue hashValue;

    /**
     * Returns the array as set, without a copy, so changes by the caller show here.
     */
    public byte[] getContentHash() { return contentHash; }

    public void setContentHash(byte[] contentHash) { this.contentHash = contentHash; }

    public HashValue getHashValue() { return hashValue; }

    public void setHashValue(HashValue hashValue) { this.hashValue = hashValue; }
}
