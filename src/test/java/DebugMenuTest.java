/*
 * Reaches the debug menu with the # key after a connect typed into the URL box. It picks an item
 * by index through the List's select command and checks what follows: the log form, a new
 * handshake, a forwarded callback or an empty URL box after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 12: the debug menu, there when the descriptor names no server.
 */
public class DebugMenuTest {

	@Before
	public void connect() throws Exception {
		Client.start();
		Client.enter("localhost:" + Client.server.tcpPort());
		Client.expect(6);
	}

	static void choose(int item) throws Exception {
		Client.display().keyPressed('#');
		Client.await(() -> Client.current() instanceof List);
		List menu = (List) Client.current();
		assertEquals("Debug Menu", menu.getTitle());
		// as a person would, after the key has reached the VM
		Thread.sleep(200);
		menu.setSelectedIndex(item, true);
		Client.display().commandAction(List.SELECT_COMMAND, menu);
	}

	static String log() throws Exception {
		Client.await(() -> Client.current() instanceof Form);
		// The log screen is a Form whose first item, a StringItem, holds all the text.
		return ((StringItem) ((Form) Client.current()).get(0)).getText();
	}

	@Test
	public void showsAndClearsTheLog() throws Exception {
		choose(0);
		assertTrue(log().contains("Trying TCP connect"));
		Client.command("Clear");
		assertEquals("", log());
		Client.command("Back");
	}

	@Test
	public void reconnectsAndResets() throws Exception {
		choose(1);
		// Items 1 and 2 each lead to a fresh handshake packet, type 6.
		Client.expect(6);
		choose(2);
		Client.expect(6);
	}

	@Test
	public void causesAnExceptionAndDumpsInfo() throws Exception {
		choose(4);
		assertEquals(12, Client.forwarded(8)[0]);
		Client.registers(23, 0);
		Client.command("Back");
		choose(5);
		assertTrue(log().contains("CONN:3 io:2"));
		Client.command("Back");
	}

	@Test
	public void clearsTheRecordStore() throws Exception {
		choose(3);
		Thread.sleep(500);
		Client.quit();
		Client.start();
		// The URL typed in connect is not offered again, so the store was cleared.
		assertEquals("", Client.urlBox().getString());
	}
}
