/*
 * Connects with a listener on MicroEmulator's messages and writes tel:123 into a byte array. It
 * calls 0x8000001C with 7 and then 0x80001000 on the string, and waits for a message ending in
 * that link.
 */
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Job 11: vibration, sound, backlight and platform requests.
 */
public class EffectsTest {

	@Test
	public void playsEffectsAndHandsALinkToTheHost() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<String>();
		Message.addListener((level, title, text, thrown) -> messages.add(text));
		Client.connect();
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 1);
		Client.pokeBytes(0x01000000, "tel:123\0".getBytes());
		Client.call(0x8000001C, 7);
		Client.call(0x80001000, 0x01000000);
		Client.await(() -> messages.stream().anyMatch(m -> m.endsWith("tel:123")));
		Client.read(0x01000000, 1);
	}
}
