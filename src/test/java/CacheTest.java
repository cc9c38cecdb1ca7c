/*
 * Drives the VM's cache natives through Client. Names and data go into a byte array at 0x01000000,
 * and STORE, GET and REMOVE are called on them. GET's result is the second word of its forwarded
 * callback, 1 when found and 2 when not, and the bytes found are read back from DEST. The last
 * test times a restart instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the resource cache as the VM uses it, and what the client keeps across starts.
 */
public class CacheTest {
	/**
	 * Offsets 0, 16 and 64 into the 256-byte array keep the name, the data and the copy apart.
	 */
	static final int BYTES = 0x01000000, NAME = BYTES, DATA = BYTES + 16, DEST = BYTES + 64;
	static final int STORE = 0x80000010, GET = 0x80000011, REMOVE = 0x8000001D;

	@Test
	public void storesGetsAndRemovesResourcesAndFallsBackToTheDescriptor() throws Exception {
		Client.connect("res-hex: 0102ff", "HttpPort: HTTP");
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 1);
		Client.pokeBytes(NAME, "res\0".getBytes());
		Client.pokeBytes(DATA, new byte[] {1, 2, 3, 4, 5});
		Client.call(STORE, 0, NAME, DATA, 5, 0);
		Client.call(GET, 0, NAME, DEST);
		assertArrayEquals(new int[] {GET, 1, DEST}, Client.forwarded(4));
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, Client.read(DEST, 5));

		Client.call(REMOVE, 0, NAME);
		Client.call(GET, 0, NAME, DEST);
		assertArrayEquals(new int[] {GET, 2, DEST}, Client.forwarded(4));

		// No stored resource is named hex, so GET falls back to the descriptor line res-hex, whose
		// 0102ff reads back as the signed bytes 1, 2, -1.
		Client.pokeBytes(NAME, "hex\0".getBytes());
		Client.call(GET, 0, NAME, DEST);
		assertArrayEquals(new int[] {GET, 1, DEST}, Client.forwarded(4));
		assertArrayEquals(new int[] {1, 2, -1}, Client.read(DEST, 3));
	}

	@Test
	public void fillsTheRecordBufferOfAResourceStoredWithoutData() throws Exception {
		Client.connect("HttpPort: HTTP");
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 1);
		Client.pokeBytes(NAME, "buf\0".getBytes());
		Client.call(STORE, 0, NAME, 0, 4, 0);
		// Data command 0/4 fills the buffer that the store without data left behind; the word
		// 0x0102fe04 reads back byte by byte as 1, 2, -2, 4.
		Client.send(0, 4, 0, 0x0102fe04);
		Client.call(GET, 0, NAME, DEST);
		assertArrayEquals(new int[] {GET, 1, DEST}, Client.forwarded(4));
		assertArrayEquals(new int[] {1, 2, -2, 4}, Client.read(DEST, 4));
	}

	@Test
	public void answersAResourceStoredWithoutBytesAsNotFound() throws Exception {
		Client.connect("HttpPort: HTTP");
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 1);
		Client.pokeBytes(NAME, "nil\0one\0".getBytes());
		Client.call(STORE, 0, NAME, DATA, 0, 0);
		// another resource becomes current, so the empty one is read from the store
		Client.call(STORE, NAME, NAME + 4, DATA, 1, 0);
		Client.call(GET, 0, NAME, DEST);
		assertArrayEquals(new int[] {GET, 2, DEST}, Client.forwarded(4));
	}

	@Test
	public void aTransportThatWorkedIsTakenFirstAtTheNextStart() throws Exception {
		Client.start();
		Client.enter("http://localhost:" + Client.server.httpPort());
		Client.expect(6);
		Client.quit();

		int closed = Client.closedPort();
		long start = System.currentTimeMillis();
		// TCP first would fail twice, three seconds apart, before HTTP
		Client.connect("ServerPort: " + closed, "HttpPort: HTTP");
		assertTrue(System.currentTimeMillis() - start < 3000);
	}
}
