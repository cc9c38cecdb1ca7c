/*
 * Exercises the record cache's eviction, give-up and reopen rules on in-memory record stores whose
 * free space the test sets. The manager installed before the tests reports room minus the store's
 * size for the store named evict, and a large fixed figure for the others. Lowering room therefore
 * makes that store look full. Entries are keyed by a name and a 16-byte hash, and the cache keeps
 * static state that the tests read directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The record cache's rules, on record stores that fill up.
 */
public class RecordCacheTest {
	// room in the data store "evict"
	static int room = 100000;

	@BeforeClass
	public static void host() throws Exception {
		Client.start();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				try {
					return (store.getName().equals("evict") ? room : 100000) - store.getSize();
				} catch (RecordStoreNotOpenException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	static final PrintStream err = System.err;

	/**
	 * A 16-byte hash that differs from the others only in its first byte.
	 */
	static byte[] hash(int b) {
		byte[] hash = new byte[16];
		hash[0] = (byte) b;
		return hash;
	}

	@Test
	public void evictsTheLeastRecentlyUsedGivesUpWhenNothingIsLeftAndRemovesAll() throws Exception {
		RecordCache.open("evict");
		assertTrue(RecordCache.store("a", hash(1), 40, 0, new byte[40]));
		// The pause gives b a later use than a, so a is the least recently used.
		Thread.sleep(5);
		assertTrue(RecordCache.store("b", hash(2), 40, 0, new byte[40]));
		RecordCache.open(null);
		room = 110;
		// Room 110 leaves no space for a third 40-byte entry beside a and b, so a is evicted to
		// take c.
		assertTrue(RecordCache.store("c", hash(3), 40, 0, new byte[40]));
		room = 100000;
		assertNull(RecordCache.loadResource("a", hash(1)));
		assertEquals(40, RecordCache.loadResource("b", hash(2)).length);
		// b, just used, and c are dirty: nothing to evict
		room = 130;
		assertFalse(RecordCache.store("d", hash(4), 100, 0, new byte[100]));
		assertTrue(RecordCache.storeFull);
		// a, evicted, has no record left to delete
		RecordCache.remove(null, null);
		assertEquals(0, RecordCache.recordCount);
	}

	@Test(timeout = 20000)
	public void givesUpWritingTheCurrentEntryWhenNothingCanBeEvicted() throws Exception {
		room = 100000;
		RecordCache.open("evict");
		assertTrue(RecordCache.store("e", hash(5), 40, 0, new byte[40]));
		// With room 0 the write at the next open can't succeed and nothing else can be evicted;
		// the timeout catches a cache that keeps retrying.
		room = 0;
		// quiet, as the client logs each try
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		RecordCache.open(null);
		System.setErr(err);
		room = 100000;
	}

	@Test
	public void inflatesType11AndKeepsEntriesAndTheirUpdatesAcrossAReopen() throws Exception {
		byte[] data = "a resource, a resource, a resource".getBytes();
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write(data);
		}
		RecordCache.open("inflate");
		RecordCache.store("z", hash(9), deflated.size(), 11, deflated.toByteArray());
		// Type 11 data is inflated on load, so the original bytes come back.
		assertArrayEquals(data, RecordCache.loadResource(null, hash(9)));
		RecordCache.open(null);
		assertEquals(1, RecordCache.recordCount);
		assertArrayEquals(data, RecordCache.loadResource("z", null));
		// stored again under its name, with a new hash and type
		RecordCache.store("z", hash(8), 3, 0, new byte[] {1, 2, 3});
		RecordCache.open(null);
		assertArrayEquals(new byte[] {1, 2, 3}, RecordCache.loadResource(null, hash(8)));
	}
}
