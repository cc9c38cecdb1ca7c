/**
 * the foundation class for the exceptions thrown by the crypto classes;
 * unchecked, so processBlock needs no throws clause.
 */
public class CryptoException extends RuntimeException {
	public CryptoException() {}

	/**
	 * The message is what getMessage returns.
	 */
	public CryptoException(final String s) {
		super(s);
	}
}
