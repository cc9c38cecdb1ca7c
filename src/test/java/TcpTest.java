/*
 * Checks the TCP session: the handshake with custom features, ping latency, an unknown command,
 * reconnection after a drop and the connect screen's retries against a closed port.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 2: the session over TCP.
 */
public class TcpTest {

	@Test
	public void handshakesAnswersPingsAndReportsLatency() throws Exception {
		byte[] handshake = Client.connect("CustomFeature0: \"hi\"", "CustomFeature1: 0a0b");
		assertEquals(0x12345678, Client.word(handshake, 4));
		assertEquals(0x2a00b029, Client.word(handshake, 33));
		// Each feature is led by 0xc0 plus its index; the quoted value goes as its characters, the
		// bare one as the hex bytes 10 and 11.
		assertArrayEquals(new byte[] {(byte) 0xc0, 3, 2, 'h', 'i', (byte) 0xc1, 2, 10, 11},
				Arrays.copyOfRange(handshake, handshake.length - 9, handshake.length));
		Thread.sleep(2500);
		// a late answer to the first ping
		Client.send(10, 0);
		int latency = Client.read(0x60000012, 1)[0];
		// The answer comes after the 2.5-second pause, so the latency register, 18, must read
		// between one and ten seconds.
		assertTrue("latency " + latency, latency > 1000 && latency < 10000);
	}

	@Test
	public void anUnknownCommandRaisesAnException() throws Exception {
		Client.connect();
		Client.send(13, 0);
		assertEquals(11, Client.forwarded(8)[0]);
	}

	@Test
	public void reconnectsAfterADrop() throws Exception {
		Client.connect();
		Client.server.drop();
		Client.expect(6);
	}

	@Test
	public void showsTheConnectScreenRetriesThenGivesUpAndAKeyEndsIt() throws Exception {
		int closed = Client.closedPort();
		long start = System.currentTimeMillis();
		Client.start("ServerAddress: localhost", "ServerPort: " + closed, "HttpPort: " + closed);
		Client.await(() -> {
			int[] screen = Client.screen();
			// Waits until the top-left pixel is black and some pixel in rows 130 to 159 of the
			// 176-pixel-wide screen is white.
			return screen[0] == 0xff000000 && Arrays.stream(screen, 176 * 130, 176 * 160).anyMatch(p -> p == 0xffffffff);
		});
		while (Client.running()) {
			assertTrue(System.currentTimeMillis() - start < 60000);
			Client.display().keyPressed(53);
			Thread.sleep(1000);
		}
		assertTrue(System.currentTimeMillis() - start > 25000);
	}
}
