import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The SHA-1 digest that DigestWriter feeds, collecting bytes into 64-byte blocks.
 */
public final class OutputBuffer {

    private final SHA1Digest digest = new SHA1Digest();

    public final byte[] block = new byte[64];

    public int blockOffset;

    public long byteCount;

    /**
     * Adds one byte, digesting the block once it is full.
     */
    public final void writeByte(byte b) {
        block[blockOffset++] = b;
        if (blockOffset == block.length) {
            processBlock(block, 0);
            blockOffset = 0;
        }
        byteCount++;
    }

    /**
     * Digests one whole block of data starting at offset.
     */
    public final void processBlock(byte[] data, int offset) {
        // Always digests 64 bytes, so data needs at least offset + 64 bytes.
        digest.update(data, offset, block.length);
    }

    /**
     * Finishes the digest into out and starts a new one.
     */
    public final void finish(byte[] out) {
        // Full blocks are already digested; only the blockOffset bytes of the tail are left.
        digest.update(block, 0, blockOffset);
        digest.doFinal(out, 0);
        blockOffset = 0;
        byteCount = 0;
    }
}
