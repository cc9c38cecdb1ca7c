/**
 * A private key that carries the extra factors for the Chinese Remainder Theorem.
 */
public interface CrtKeyParameters extends CipherParameters {
}
