/*
 * Checks packets the client sends on its own: a request of VM registers, changes of tracked memory
 * and the timer handler's call.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: what the client sends back of itself.
 */
public class TalkBackTest {
	static final int MEMORY = 0x01000000;

	@BeforeClass
	public static void connect() throws Exception {
		Client.connect();
		Client.call(Client.NATIVE_ALLOCATE, 1, 512, 4);
	}

	@Test
	public void sendsARequestOfVmRegisters() throws Exception {
		Client.call(0x80000020, 66, 2, 111, 222);
		byte[] p;
		do {
			p = Client.expect(7);
		} while (p[1] != 66);
		// Four header bytes plus the two words 111 and 222 make 12.
		assertEquals(12, p.length);
		assertEquals(111, Client.word(p, 4));
		assertEquals(222, Client.word(p, 8));
	}

	@Test
	public void sendsChangesOfTrackedMemoryInRunsOfAtMost256() throws Exception {
		Client.send(3, 0, MEMORY, 310, 0);
		// fill 300 elements, then a request, which sends the changes first
		Client.callbacks(0x30, 0x8000000F, 0x80000020);
		Client.code(400, Client.op(0x0d, 14, 0, 0x30), Client.op(0x0d, 14, 0, 0x31), Client.op(0x0d, 8, 2, 0));
		Client.call(400, MEMORY, 7, 300);
		byte[] first = Client.expect(0);
		assertEquals(MEMORY, Client.word(first, 4));
		// The 300 changed elements go as 256 then 44, each packet an 8-byte head followed by four
		// bytes per element.
		assertEquals(8 + 256 * 4, first.length);
		byte[] second = Client.expect(0);
		assertEquals(MEMORY + 256, Client.word(second, 4));
		assertEquals(8 + 44 * 4, second.length);
	}

	@Test
	public void callsTheTimerHandlerWhenItsTimeComes() throws Exception {
		Client.registers(4, 0, 300);
		Client.forwarded(5);
	}
}
