import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: Blowfish both ways and RSA upstream, and the RSA algorithm's rules.
 */
public class EncryptionTest {
	static final int BYTES = 0x01000000, SET_ENCRYPTION = 0x80000019;
	static final byte[] KEY = SwimmerServer.hex("00112233445566778899aabbccddeeff");
	static RSAPublicKey publicKey;
	static RSAPrivateKey privateKey;

	@BeforeClass
	public static void connect() throws Exception {
		Client.connect("res-key1: 00112233445566778899aabbccddeeff", "res-keyid1: 7");
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 1);
		Client.poke(0x10, 0);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(512);
		java.security.KeyPair pair = generator.generateKeyPair();
		publicKey = (RSAPublicKey) pair.getPublic();
		privateKey = (RSAPrivateKey) pair.getPrivate();
	}

	static RsaKey number(BigInteger n) {
		// The signed constructor suits toByteArray, whose leading zero byte keeps a value with its
		// top bit set positive.
		return new RsaKey(n.toByteArray(), (byte) 0);
	}

	/**
	 * The private key with its factors for the Chinese Remainder Theorem.
	 */
	static final class CrtKey extends ByteSource implements CrtKeyParameters {
		final RSAPrivateCrtKey key;

		CrtKey(RSAPrivateCrtKey key) {
			// The plain modulus and private exponent go to ByteSource; the getters add the CRT
			// factors from the JDK key.
			super(number(key.getModulus()), number(key.getPrivateExponent()));
			this.key = key;
		}

		public RsaKey getP() {
			return number(key.getPrimeP());
		}

		public RsaKey getQ() {
			return number(key.getPrimeQ());
		}

		public RsaKey getDP() {
			return number(key.getPrimeExponentP());
		}

		public RsaKey getDQ() {
			return number(key.getPrimeExponentQ());
		}

		public RsaKey getQInv() {
			return number(key.getCrtCoefficient());
		}
	}

	/**
	 * Blowfish on each 8-byte block by itself, so data must be a whole number of blocks.
	 */
	static byte[] blowfish(boolean encrypt, byte[] key, byte[] data) {
		BlowfishEngine engine = new BlowfishEngine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 8) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}

	/**
	 * The inner packet of the next encrypted packet (type 9) the client sends, as Blowfish left it.
	 */
	static byte[] upstream(byte[] key) throws Exception {
		byte[] p = Client.expect(9);
		return blowfish(false, key, Arrays.copyOfRange(p, 4, p.length));
	}

	@Test
	public void blowfishWithTheDescriptorKeyWorksBothWays() throws Exception {
		Client.call(SET_ENCRYPTION, 1, 0, 1);
		assertArrayEquals(new int[] {SET_ENCRYPTION, 1, 0}, Client.forwarded(4));
		// Two Blowfish blocks, zero-padded. The client's answer to the region read starts with the
		// same twelve bytes, so it read this packet and encrypted its reply with the same key.
		byte[] poke = {0, 0, 0, 12, 0, 0, 0, 0x10, 0, 0, 0x10, (byte) 0xe1, 0, 0, 0, 0};
		byte[] packet = new byte[18];
		packet[0] = 9;
		System.arraycopy(blowfish(true, KEY, poke), 0, packet, 2, 16);
		Client.server.send(packet);
		Client.call(Client.NATIVE_SEND_REGION, 0x10, 1);
		byte[] region = upstream(KEY);
		assertArrayEquals(new byte[] {0, 0, 0, 12, 0, 0, 0, 0x10, 0, 0, 0x10, (byte) 0xe1}, Arrays.copyOf(region, 12));
	}

	@Test
	public void blowfishWithAKeyFromVmMemory() throws Exception {
		Client.pokeBytes(BYTES + 32, KEY);
		Client.call(SET_ENCRYPTION, BYTES + 32, 0x01020304, 9);
		assertArrayEquals(new int[] {SET_ENCRYPTION, 1, 0}, Client.forwarded(4));
		byte[] key = KEY.clone();
		// The client's key is the stored one XORed with 0x01020304, lowest byte first in each
		// four: 0x00^4 = 0x04, 0x11^3 = 0x12, 0x22^2 = 0x20, 0x33^1 = 0x32.
		for (int i = 0; i < 16; i += 4) {
			key[i] ^= 4;
			key[i + 1] ^= 3;
			key[i + 2] ^= 2;
			key[i + 3] ^= 1;
		}
		Client.call(Client.NATIVE_SEND_REGION, 0x10, 1);
		assertEquals(0x0000000c, Client.word(upstream(key), 0));
	}

	@Test
	public void rsaFromACachedKeyEncryptsUpstreamPackets() throws Exception {
		byte[] n = publicKey.getModulus().toByteArray(), e = publicKey.getPublicExponent().toByteArray();
		// The key record is a 2-byte big-endian length and the bytes of n, then the same for e. A
		// 512-bit n is 65 bytes with its sign zero, so its length bytes are 0x00 0x41.
		byte[] keyData = new byte[4 + n.length + e.length];
		keyData[0] = (byte) (n.length >> 8);
		keyData[1] = (byte) n.length;
		System.arraycopy(n, 0, keyData, 2, n.length);
		keyData[2 + n.length] = (byte) (e.length >> 8);
		keyData[3 + n.length] = (byte) e.length;
		System.arraycopy(e, 0, keyData, 4 + n.length, e.length);
		Client.pokeBytes(BYTES, "rsa\0".getBytes());
		Client.pokeBytes(BYTES + 64, keyData);
		Client.call(0x80000010, 0, BYTES, BYTES + 64, keyData.length, 0);
		Client.call(SET_ENCRYPTION, BYTES, 0, 2);
		assertArrayEquals(new int[] {SET_ENCRYPTION, 1, 0}, Client.forwarded(4));
		Client.call(Client.NATIVE_SEND_REGION, 0x10, 1);
		byte[] p = Client.expect(9);
		// Four header bytes and one 64-byte block, the size of the 512-bit modulus.
		assertEquals(4 + 64, p.length);
		BigInteger inner = new BigInteger(1, Arrays.copyOfRange(p, 4, p.length)).modPow(privateKey.getPrivateExponent(),
				publicKey.getModulus());
		// Raw modPow leaves the reply as a number; shifting out its last word leaves the first
		// two, 12 and the address 0x10.
		assertEquals(0x0000000c00000010L, inner.shiftRight(32).longValue());
	}

	@Test
	public void rsaBlockSizesCrtKeysAndInputsTooLarge() throws Exception {
		RsaKey modulus = new RsaKey(publicKey.getModulus().toByteArray(), (byte) 0);
		RsaAlgorithm encrypt = new RsaAlgorithm();
		encrypt.init(true, new ByteSource(modulus, new RsaKey(publicKey.getPublicExponent().toByteArray(), (byte) 0)));
		RsaAlgorithm decrypt = new RsaAlgorithm();
		decrypt.init(false, new ByteSource(modulus, new RsaKey(privateKey.getPrivateExponent().toByteArray(), (byte) 0)));
		// The 512-bit modulus makes 64-byte ciphertext blocks; the plaintext side is one byte
		// shorter so its value stays below the modulus.
		assertEquals(63, encrypt.getInputBlockSize());
		assertEquals(64, encrypt.getOutputBlockSize());
		assertEquals(64, decrypt.getInputBlockSize());
		assertEquals(63, decrypt.getOutputBlockSize());

		byte[] message = {0, 0, 7, 1, 2, 3};
		byte[] block = encrypt.processBlock(message, 0, message.length);
		assertEquals(64, block.length);
		// The two leading zero bytes don't survive: the block is a number, so decryption returns
		// only 7, 1, 2, 3.
		assertArrayEquals(new byte[] {7, 1, 2, 3}, decrypt.processBlock(block, 0, block.length));
		RsaAlgorithm crtDecrypt = new RsaAlgorithm();
		crtDecrypt.init(false, new CrtKey((RSAPrivateCrtKey) privateKey));
		assertArrayEquals(new byte[] {7, 1, 2, 3}, crtDecrypt.processBlock(block, 0, block.length));

		byte[] tooLong = new byte[65];
		byte[] atModulus = modulus.toByteArray();
		// 65 bytes is longer than any block, and the last 64 bytes of the modulus's own array
		// equal the modulus, which is not below itself; both must throw.
		for (byte[] input : new byte[][] {tooLong, Arrays.copyOfRange(atModulus, atModulus.length - 64, atModulus.length)}) {
			try {
				encrypt.processBlock(input, 0, input.length);
				fail();
			} catch (DataTooLargeException expected) {
				// too long, or not below the modulus
			}
		}
	}
}
