/*
 * Checks the random fill native, whose call reaches handler 4 with the native's number, 1 and the
 * start address.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 10: random fill (0x8000001A).
 */
public class RandomTest {
	static final int MEMORY = 0x01000000, RANDOM = 0x8000001A;

	@Test
	public void fillsMemoryWithNewRandomNumbersEachTime() throws Exception {
		Client.connect();
		Client.call(Client.NATIVE_ALLOCATE, 1, 64, 4);
		Client.call(RANDOM, MEMORY, 12);
		assertArrayEquals(new int[] {RANDOM, 1, MEMORY}, Client.forwarded(4));
		int[] first = Client.read(MEMORY, 12);
		Client.call(RANDOM, MEMORY, 12);
		int[] second = Client.read(MEMORY, 12);
		// Twelve distinct values and a different second fill show that each call draws new
		// numbers.
		assertEquals(12, Arrays.stream(first).distinct().count());
		assertFalse(Arrays.equals(first, second));
	}

	@Test
	public void answersWithTheStartAddressWhenTheFillRunsPastItsArray() throws Exception {
		Client.connect();
		Client.call(Client.NATIVE_ALLOCATE, 1, 64, 4);
		// Slot 1 has 64 elements, so two starting at index 63 run one past its end.
		Client.call(RANDOM, MEMORY + 63, 2);
		assertArrayEquals(new int[] {RANDOM, 1, MEMORY + 63}, Client.forwarded(4));
	}
}
