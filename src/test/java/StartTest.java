import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 1: start and server entry.
 */
public class StartTest {

	@Test
	public void connectsToTheServerEnteredAndOffersItAgainAtTheNextStart() throws Exception {
		Client.start();
		String entered = "localhost:" + Client.server.tcpPort();
		Client.enter(entered);
		// Command 6 is the handshake, so the connection is up.
		Client.expect(6);

		Client.quit();
		Client.start();
		// After a restart the box offers the address entered before.
		assertEquals(entered, Client.urlBox().getString());
	}

	@Test
	public void acceptsATcpUrl() throws Exception {
		Client.start();
		Client.enter("tcp://localhost:" + Client.server.tcpPort());
		Client.expect(6);
		Client.quit();
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		Client.start();
		Client.urlBox();
		Client.command("Quit");
		Client.await(() -> !Client.running());
	}
}
