import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 1: start and server entry.
 */
public class StartTest {

	@Test
	public void connectsToTheServerEnteredAndOffersItAgainAtTheNextStart() throws Exception {
		Client.start();
		Client.await(() -> Client.current() instanceof TextBox);
		TextBox box = (TextBox) Client.current();
		assertEquals("Enter server URL", box.getTitle());
		box.setString("localhost:" + Client.server.tcpPort());
		Client.command("Connect");
		Client.expect(6);

		Client.registers(15, 4);
		Client.await(() -> !Client.running());
		Client.start();
		Client.await(() -> Client.current() instanceof TextBox);
		assertEquals("localhost:" + Client.server.tcpPort(), ((TextBox) Client.current()).getString());
	}
}
