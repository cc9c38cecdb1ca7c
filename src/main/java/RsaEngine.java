/**
 * The block cipher for upstream packets, working through the RSA algorithm it is given.
 */
public final class RsaEngine implements BlockCipher {
	/**
	 * Held as a BlockCipher, so only init and processBlock are reached through it.
	 */
	private final BlockCipher algorithm;

	public RsaEngine(final RsaAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public final void init(final boolean forEncryption, final CipherParameters param) {
		this.algorithm.init(forEncryption, param);
	}

	/**
	 * Returns what the algorithm returns, with nothing added.
	 */
	public final byte[] processBlock(final byte[] in, final int off, final int len) {
		return this.algorithm.processBlock(in, off, len);
	}
}
