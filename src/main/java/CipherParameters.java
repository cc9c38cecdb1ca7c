/**
 * Marker for the keys and settings handed to BlockCipher.init.
 */
public interface CipherParameters {
}
