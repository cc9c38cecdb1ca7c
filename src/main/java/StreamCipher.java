import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Blowfish for packets both ways, eight bytes at a time.
 */
public final class StreamCipher {
	/**
	 * Static, so one key serves the whole process; init replaces both engines.
	 */
	private static BlowfishEngine encryptor;
	private static BlowfishEngine decryptor;

	/**
	 * Sets the key for both directions.
	 */
	public static final void init(final byte[] key, final int off, final int len) {
		// One key serves both directions, with one engine for each.
		final KeyParameter param = new KeyParameter(key, off, len);
		encryptor = new BlowfishEngine();
		encryptor.init(true, param);
		decryptor = new BlowfishEngine();
		decryptor.init(false, param);
	}

	/**
	 * Encrypts len bytes, a whole number of blocks.
	 */
	public static final void processBytes(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len) {
		process(encryptor, in, inOff, out, outOff, len);
	}

	/**
	 * Decrypts len bytes, a whole number of blocks.
	 */
	public static final void decrypt(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len) {
		process(decryptor, in, inOff, out, outOff, len);
	}

	private static void process(final BlowfishEngine engine, final byte[] in, final int inOff, final byte[] out, final int outOff, final int len) {
		// Only whole 8-byte blocks are processed: with a len of 13, bytes 0 to 7 are done and the
		// last 5 of out are not touched.
		for (int i = 0; i + 8 <= len; i += 8) {
			engine.processBlock(in, inOff + i, out, outOff + i);
		}
	}
}
