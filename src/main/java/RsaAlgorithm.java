/**
 * RSA encryption engine: encrypts and decrypts data block by block.
 */
public final class RsaAlgorithm implements BlockCipher {
	/**
	 * the core RSA algorithm
	 */
	private PaddingCalc engine;

	/**
	 * <p>
	 * Initialise the encryption engine
	 * </p>
	 *
	 * @param forEncryption whether to use encryption mode
	 * @param param         the key to use for encryption or decryption
	 */
	public final void init(final boolean forEncryption, final CipherParameters param) {
		// allocate a new engine?
		if (this.engine == null) {
			// Created on the first init and reused; later calls only replace its key and mode.
			this.engine = new PaddingCalc();
		}

		// configure it, setting the CipherParameters
		if (param instanceof EmptyKeyParameters) {
			this.engine.key = null;
		} else {
			this.engine.key = (ByteSource)param;
		}

		this.engine.forEncryption = forEncryption;
	}

	/**
	 * @return The maximum size, in bytes, of an input block.
	 */
	public final int getInputBlockSize() {
		return this.engine.getInputBlockSize();
	}

	/**
	 * @return The maximum size, in bytes, of an output block.
	 */
	public final int getOutputBlockSize() {
		return this.engine.getOutputBlockSize();
	}

	/**
	 * Process a block
	 *
	 * @param in   source byte array
	 * @param off  offset within source byte array to encrypt/decrypt from
	 * @param len  length to read
	 * @return the resulting encrypted/decrypted block
	 */
	public final byte[] processBlock(final byte[] in, final int off, final int len) {
		if (this.engine == null) {
			throw new IllegalStateException("RSA engine not initialised");
		}

		// When encrypting, up to getInputBlockSize() + 1 bytes are accepted, otherwise at most
		// getInputBlockSize(); e.g. an input block size of 127 allows 128 or 127 bytes.
		if (len > this.engine.getInputBlockSize() + 1) {
			throw new DataTooLargeException("input too large for RSA cipher.");
		} else if (len == this.engine.getInputBlockSize() + 1 && !this.engine.forEncryption) {
			throw new DataTooLargeException("input too large for RSA cipher.");
		}

		final RsaKey input;
		RsaKey result;
		final byte[] output;
		final byte[] block;

		// A copy is made only for a sub-range; when the whole array is given it is used directly.
		if (off != 0 || len != in.length) {
			block = new byte[len];

			System.arraycopy(in, off, block, 0, len);
		} else {
			block = in;
		}

		input = new RsaKey(block);

		// A block within the length limit can still be numerically at or above the modulus, so the
		// value is checked too.
		if (input.compareTo(this.engine.key.modulus) >= 0) {
			throw new DataTooLargeException("input too large for RSA cipher.");
		}
		if (this.engine.key instanceof CrtKeyParameters) { // private key operation
			// we have the extra factors, use the Chinese Remainder Theorem
			final CrtKeyParameters key = (CrtKeyParameters)this.engine.key;
			final RsaKey mP = input.reduce(key.getP()).modPow(key.getDP(), key.getP());
			final RsaKey mQ = input.reduce(key.getQ()).modPow(key.getDQ(), key.getQ());

			result = mP.subtract(mQ).multiply(key.getQInv()).mod(key.getP()).multiply(key.getQ()).add(mQ);
		} else {
			// will throw exception if the input is too large for the modulus algorithm.
			result = input.modPow(this.engine.key.exponent, this.engine.key.modulus);
		}

		output = result.toByteArray();

		// When encrypting, an extra leading zero beyond getOutputBlockSize() is dropped and a short
		// result is left-padded, e.g. 126 bytes with an output block size of 128 gain two leading zeros.
		if (this.engine.forEncryption) {
			// we trimmed the leading zeroes previously, so
			// re-create them to get a block of the full output size.
			if (output[0] == 0 && output.length > this.engine.getOutputBlockSize()) {
				// remove the extra
				final byte[] tmp = new byte[output.length - 1];

				System.arraycopy(output, 1, tmp, 0, tmp.length);

				return tmp;
			}
			if (output.length < this.engine.getOutputBlockSize()) {
				final byte[] tmp = new byte[this.engine.getOutputBlockSize()];

				System.arraycopy(output, 0, tmp, tmp.length - output.length, output.length);
				return tmp;
			}
		} else {
			// we trimmed the leading zero previously. remove it
			// if we're decrypting.
			// trim off extra zero
			if (output[0] == 0) {
				// Otherwise only one leading zero is stripped and no padding is added.
				final byte[] tmp = new byte[output.length - 1];
				System.arraycopy(output, 1, tmp, 0, tmp.length);
				return tmp;
			}
		}
		return output;
	}
}
