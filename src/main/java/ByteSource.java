/**
 * An RSA key: its modulus and exponent.
 */
public class ByteSource implements CipherParameters {
	/**
	 * Both numbers are kept as given, with no check on either.
	 */
	final RsaKey modulus;
	final RsaKey exponent;

	public ByteSource(final RsaKey modulus, final RsaKey exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
	}
}
