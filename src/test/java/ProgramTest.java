/*
 * Runs server-loaded programs and native calls against memory arrays and VM registers, then checks
 * results by reading memory back. An address puts the array slot in its top byte and the element
 * in the rest, so 0x01000000 is element 0 of slot 1. Several tests end by resetting the VM's stack
 * through 0x8000001F. The restart test reconnects at its end so that later tests still have a
 * session and arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: server programs, and the interpreter's rules.
 */
public class ProgramTest {
	static final int MEMORY = 0x01000000;

	@BeforeClass
	public static void connect() throws Exception {
		Client.connect();
		// Slots 1, 2 and 3 hold 64 elements each; the last argument matches the int, byte and
		// short reads in the data test.
		Client.call(Client.NATIVE_ALLOCATE, 1, 64, 4);
		Client.call(Client.NATIVE_ALLOCATE, 2, 64, 1);
		Client.call(Client.NATIVE_ALLOCATE, 3, 64, 2);
	}

	@Test
	public void runsLoadedCodeWithTheArgumentsOfACall() throws Exception {
		Client.code(100, Client.op(0x18, 3, 0, 1), Client.op(0x43, 2, 0, 3), Client.op(0x0d, 8, 2, 0));
		// The arguments 40 and 2 come out as 42 at the address given third.
		Client.call(100, 40, 2, MEMORY);
		assertArrayEquals(new int[] {42}, Client.read(MEMORY, 1));
	}

	@Test
	public void dataCommandsFillByteShortIntMemoryAndVmRegisters() throws Exception {
		Client.poke(0x02000000, 0x0102ff04);
		Client.poke(0x03000000, 0x0005fffe);
		Client.send(0, 5, 20, 99);
		Client.code(120, Client.op(0x43, 2, 0, 20), Client.op(0x0d, 8, 2, 0));
		Client.call(120, 0, 0, MEMORY + 1);
		// The word 0x0102ff04 reads back as four signed bytes, high first, so 0xff is -1; likewise
		// 0x0005fffe gives the shorts 5 and -2.
		assertArrayEquals(new int[] {1, 2, -1, 4}, Client.read(0x02000000, 4));
		assertArrayEquals(new int[] {5, -2}, Client.read(0x03000000, 2));
		assertArrayEquals(new int[] {99}, Client.read(MEMORY + 1, 1));
	}

	@Test
	public void branchesCallsAndReturnsSumALoop() throws Exception {
		Client.code(200, Client.op(0x51, 0, 1, 1), Client.op(0x0d, 9, 0, 2), 0, 5, Client.op(0x0d, 11, 0, 4),
				Client.op(0x0d, 7, 1, 2), Client.op(0x43, 2, 0, 0), Client.op(0x0d, 8, 2, 0), 0,
				Client.op(0x18, 0, 0, 1), Client.op(0x10, 1, 1, 2), Client.op(0x0d, 8, 2, 0), 0, -1);
		Client.call(200, 0, 0, MEMORY + 2);
		assertArrayEquals(new int[] {15}, Client.read(MEMORY + 2, 1));
	}

	@Test
	public void sortsRecordsByAKeyAndTakesAnEmptySort() throws Exception {
		Client.poke(MEMORY + 10, 'a', 3, 'b', 1, 'c', 2);
		// The first call, with a count of 0, is the empty sort; the second orders three
		// two-element records by element 1, so keys 3, 1, 2 give b, c, a.
		Client.call(0x8000000E, MEMORY + 10, 0, 2, 1);
		Client.call(0x8000000E, MEMORY + 10, 3, 2, 1);
		assertArrayEquals(new int[] {'b', 1, 'c', 2, 'a', 3}, Client.read(MEMORY + 10, 6));
		// no exception (register 23)
		assertArrayEquals(new int[] {0}, Client.read(0x60000017, 1));
	}

	@Test
	public void mapsAnInternalTableIntoAnArraySlot() throws Exception {
		Client.callbacks(200, 1234);
		Client.call(0x80000003, 6, 0, 2);
		// Table entry 200, set through the callbacks, appears at element 200 of slot 6.
		assertArrayEquals(new int[] {1234}, Client.read(0x06000000 + 200, 1));
	}

	@Test
	public void reportsStackCycleAndOpcodeExceptions() throws Exception {
		Client.code(300, Client.op(0x0d, 12, 0, 1));
		Client.call(300);
		assertEquals(6, exception());
		Client.code(310, Client.op(0x0d, 10, 0, 1));
		Client.call(310);
		assertEquals(5, exception());
		Client.code(320, 0xff000000);
		Client.call(320);
		assertEquals(2, exception());
	}

	@Test
	public void aVmExceptionHandlerGetsTheCode() throws Exception {
		Client.code(330, Client.op(0x51, 5, 5, 1), Client.op(0x0d, 9, 0, 1), 0x60000000, Client.op(0x42, 5, 23, 6),
				Client.op(0x43, 2, 3, 6), Client.op(0x43, 5, 23, 7), Client.op(0x0d, 8, 2, 0));
		Client.code(340, 0xfe000000);
		Client.callbacks(8, 330);
		Client.call(340, 0, 0, MEMORY);
		Client.callbacks(8, 0x80000001);
		// The handler at 330 stored the code of the unknown-opcode exception, 2, at MEMORY + 3.
		assertArrayEquals(new int[] {2}, Client.read(MEMORY + 3, 1));
		Client.call(0x8000001F, 0);
	}

	@Test
	public void restartsTheSessionAndQuits() throws Exception {
		Client.call(0x8000001F, 1);
		Client.expect(6);
		Client.call(0x8000001F, 0x10000);
		Client.await(() -> !Client.running());
		connect();
	}

	/**
	 * The exception code the client reports through handler 8's default; then the exception is
	 * cleared and the VM's stack reset, as a server does.
	 */
	static int exception() throws Exception {
		int code = Client.forwarded(8)[0];
		// Register 23 holds the exception code; it is cleared before the stack reset.
		Client.registers(23, 0);
		Thread.sleep(200);
		Client.call(0x8000001F, 0);
		return code;
	}
}
