/**
 * A cipher that works on one block at a time.
 */
public interface BlockCipher {
	void init(boolean forEncryption, CipherParameters param);

	byte[] processBlock(byte[] in, int off, int len);
}
