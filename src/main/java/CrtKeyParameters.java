/**
 * A private key that carries the extra factors for the Chinese Remainder Theorem.
 */
public interface CrtKeyParameters extends CipherParameters {
	/** the primes p and q of the modulus */
	RsaKey getP();

	RsaKey getQ();

	/** the private exponent mod p - 1 and mod q - 1 */
	RsaKey getDP();

	/**
	 * With getDP, lets decryption work mod q and mod p separately.
	 */
	RsaKey getDQ();

	/** the inverse of q mod p */
	RsaKey getQInv();
}
