import java.math.BigInteger;

/**
 * The big number RSA computes with.
 */
public final class RsaKey {
	private final BigInteger value;

	private RsaKey(final BigInteger value) {
		this.value = value;
	}

	/**
	 * @param magnitude big-endian bytes read as an unsigned number
	 */
	public RsaKey(final byte[] magnitude) {
		// Signum 1 reads the bytes as unsigned: {0xff} is 255, not -1.
		this(new BigInteger(1, magnitude));
	}

	/**
	 * @param bytes big-endian two's-complement bytes; a leading zero byte keeps the number positive
	 * @param unused only tells this form from the unsigned one
	 */
	public RsaKey(final byte[] bytes, final byte unused) {
		// Signed: {0xff} is -1 and {0x00, 0xff} is 255, so BigInteger.toByteArray output reads
		// back unchanged.
		this(new BigInteger(bytes));
	}

	public int bitLength() {
		return this.value.bitLength();
	}

	public int compareTo(final RsaKey other) {
		return this.value.compareTo(other.value);
	}

	public RsaKey add(final RsaKey other) {
		return new RsaKey(this.value.add(other.value));
	}

	public RsaKey subtract(final RsaKey other) {
		return new RsaKey(this.value.subtract(other.value));
	}

	public RsaKey multiply(final RsaKey other) {
		return new RsaKey(this.value.multiply(other.value));
	}

	public RsaKey mod(final RsaKey modulus) {
		return new RsaKey(this.value.mod(modulus.value));
	}

	/**
	 * Reduces this number modulo the given one.
	 */
	public RsaKey reduce(final RsaKey modulus) {
		// As with BigInteger.mod, the result is never negative, and a modulus of zero or less
		// throws ArithmeticException.
		return this.mod(modulus);
	}

	public RsaKey modPow(final RsaKey exponent, final RsaKey modulus) {
		return new RsaKey(this.value.modPow(exponent.value, modulus.value));
	}

	public byte[] toByteArray() {
		// Two's complement, so a top bit that is set gets a leading zero byte: 255 gives {0x00,
		// 0xff}.
		return this.value.toByteArray();
	}
}
