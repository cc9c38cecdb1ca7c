/**
 * this exception is thrown when the input data is too
 * large for the cipher block size.
 */
public final class DataTooLargeException extends CryptoException {
	/**
	 * Default constructor
	 */
	public DataTooLargeException() {}

	/**
	 * @param s The exception message
	 */
	public DataTooLargeException(final String s) {
		// Passes the message to CryptoException unchanged.
		super(s);
	}
}
