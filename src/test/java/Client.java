import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in headless MicroEmulator, as a user would, against the server stand-in, and
 * speaks to it through the stand-in.
 */
final class Client {
	/**
	 * Created once on the first start and shared by every test in this JVM.
	 */
	static SwimmerServer server;

	static {
		try {
			// a record store of this JVM's own
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static final int NATIVE_FILL = 0x80000008, NATIVE_ALLOCATE = 0x80000002, NATIVE_SEND_REGION = 0x80000012;

	/**
	 * Starts the stand-in, if not yet running, and the MIDlet with these descriptor lines; "TCP" and
	 * "HTTP" in them stand for the stand-in's ports.
	 */
	static void start(String... properties) throws Exception {
		if (server == null) {
			server = new SwimmerServer(0, 0, Collections.<String>emptyList());
		}
		StringBuilder jad = new StringBuilder("MIDlet-1: Swimmer, , Swimmer\nMIDlet-Name: Swimmer\n"
				+ "MIDlet-Version: 1.0\n");
		for (String line : properties) {
			// Each "TCP" and "HTTP" in a line is replaced, case kept: "HttpPort: HTTP" keeps its
			// key and gets httpPort as its value.
			jad.append(line.replace("TCP", "" + server.tcpPort()).replace("HTTP", "" + server.httpPort())).append('\n');
		}
		File file = File.createTempFile("swimmer", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
		// Kept so that the wait below tells the new MIDlet from one still left by an earlier
		// start.
		Object old = MIDletBridge.getCurrentMIDlet();
		// Record stores are kept in files, which the tests rely on across starts.
		Headless.main(new String[] {"--quiet", "--rms", "file", "--appclasspath", "target/classes", "Swimmer", "--propertiesjad",
				file.getPath()});
		// Ready once a new Swimmer MIDlet is running and shows a screen.
		await(() -> MIDletBridge.getCurrentMIDlet() != old && running() && display().getCurrent() != null);
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Swimmer");
	}

	/**
	 * Starts the MIDlet with a descriptor that names the stand-in and waits for the handshake.
	 */
	static byte[] connect(String... properties) throws Exception {
		// ServerAddress and ServerPort are always added here, while start alone leaves them out
		// and gets the URL box.
		String[] all = new String[properties.length + 3];
		System.arraycopy(properties, 0, all, 0, properties.length);
		all[properties.length] = "ServerAddress: localhost";
		all[properties.length + 1] = "ServerPort: TCP";
		all[properties.length + 2] = "MIDlet-Vendor: Example Vendor";
		start(all);
		// The handshake is the first packet with command 6.
		return expect(6);
	}

	/**
	 * Has the server end the MIDlet (register 15 = 4) and waits until it has.
	 */
	static void quit() throws Exception {
		registers(15, 4);
		await(() -> !running());
	}

	/**
	 * A port on this machine that nothing listens on.
	 */
	static int closedPort() throws IOException {
		// The socket is closed on return, so nothing listens on the port unless something else
		// takes it in the meantime.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static DisplayAccess display() {
		// Null while no MIDlet is running.
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/**
	 * The current screen and its command with this label, once they are there and listened to.
	 */
	static Object[] find(String label) throws Exception {
		// Both methods are not public, so they are reached through reflection.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Object[] found = new Object[2];
		await(() -> {
			found[0] = current();
			// Until a listener is set, a fired command would go nowhere, so the wait goes on.
			if (listener.invoke(found[0]) == null) {
				return false;
			}
			// If several commands have the label, the last one is kept.
			for (Object c : (java.util.Vector<?>) commands.invoke(found[0])) {
				if (((Command) c).getLabel().equals(label)) {
					found[1] = c;
				}
			}
			return found[1] != null;
		});
		return found;
	}

	/**
	 * Fires the command with this label on the current screen, as its key would.
	 */
	static void command(String label) throws Exception {
		Object[] found = find(label);
		// Passes through the display as a key press would, so the MIDlet's listener gets it.
		display().commandAction((Command) found[1], (Displayable) found[0]);
	}

	/**
	 * The "Enter server URL" box, once its commands are there.
	 */
	static TextBox urlBox() throws Exception {
		return (TextBox) find("Connect")[0];
	}

	/**
	 * Enters a server in the URL box and connects.
	 */
	static void enter(String url) throws Exception {
		urlBox().setString(url);
		command("Connect");
	}

	/**
	 * The screen as MicroEmulator paints it, 176 pixels a row.
	 */
	static int[] screen() {
		// The screen is 176 by 220; pixel (x, y) is at index 176 * y + x.
		Image image = Image.createImage(176, 220);
		display().paint(image.getGraphics());
		int[] rgb = new int[176 * 220];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Twenty seconds, checked every 20 ms; fail ends the test with an AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The next packet with this command that the client sends, header included.
	 */
	static byte[] expect(int command) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		byte[] packet;
		do {
			// Each receive waits only for what is left of the twenty seconds, so skipped packets
			// do not stretch the limit.
			packet = server.receive(end - System.currentTimeMillis());
			assertNotNull("no packet " + command, packet);
		} while (packet[0] != command);
		return packet;
	}

	/**
	 * Registers 1 to 3 of the next callback of this handler that the client forwards (type 7).
	 */
	static int[] forwarded(int handler) throws Exception {
		byte[] p;
		do {
			p = expect(7);
		} while (p[1] != handler || p.length != 20);
		return new int[] {word(p, 8), word(p, 12), word(p, 16)};
	}

	static void send(int command, int sub, int... words) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Command byte, sub byte, then four big-endian bytes per word: send(1, 0, 5) gives 01 00
		// 00 00 00 05.
		out.write(command);
		out.write(sub);
		for (int w : words) {
			out.writeInt(w);
		}
		server.send(bytes.toByteArray());
	}

	/**
	 * Data command 0/0 with raw bytes, for byte arrays.
	 */
	static void pokeBytes(int address, byte[] data) throws IOException {
		// Command 0 and sub 0, the address big-endian in bytes 2 to 5, and the raw data from byte
		// 6 on.
		byte[] packet = new byte[data.length + 6];
		packet[2] = (byte) (address >> 24);
		packet[3] = (byte) (address >> 16);
		packet[4] = (byte) (address >> 8);
		packet[5] = (byte) address;
		System.arraycopy(data, 0, packet, 6, data.length);
		server.send(packet);
	}

	static void call(int function, int... args) throws IOException {
		int[] words = new int[args.length + 1];
		words[0] = function;
		System.arraycopy(args, 0, words, 1, args.length);
		// Command 1 carries the function number first, then its arguments.
		send(1, 0, words);
	}

	static void poke(int address, int... values) throws IOException {
		// Sub 0 pokes data words, 1 code, 2 callbacks and 3 registers.
		send(0, 0, prepend(address, values));
	}

	static void code(int address, int... instructions) throws IOException {
		send(0, 1, prepend(address, instructions));
	}

	static void callbacks(int index, int... values) throws IOException {
		send(0, 2, prepend(index, values));
	}

	static void registers(int index, int... values) throws IOException {
		send(0, 3, prepend(index, values));
	}

	static int[] prepend(int first, int... rest) {
		int[] words = new int[rest.length + 1];
		words[0] = first;
		System.arraycopy(rest, 0, words, 1, rest.length);
		return words;
	}

	static int op(int op, int a, int b, int c) {
		// op(1, 2, 3, 4) is 0x01020304; a, b or c above 255 or below 0 spill into the higher
		// bytes.
		return op << 24 | a << 16 | b << 8 | c;
	}

	/**
	 * Reads VM memory back through the client's region sending (native call 0x80000012).
	 */
	static int[] read(int address, int count) throws Exception {
		call(NATIVE_SEND_REGION, address, count);
		byte[] p;
		do {
			// Region replies are command 0 with the address in bytes 4 to 7; other packets are
			// skipped.
			p = expect(0);
		} while (word(p, 4) != address);
		// p[1] gives the element width: 32 means bytes, 16 shorts and anything else ints.
		int width = p[1] == 32 ? 1 : p[1] == 16 ? 2 : 4;
		// An 8-byte header, then count elements.
		assertEquals(8 + count * width, p.length);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			int at = 8 + i * width;
			// Bytes and shorts are sign-extended: 0xff reads as -1, 0xfc00 as -1024.
			values[i] = width == 1 ? p[at] : width == 2 ? (short) ((p[at] << 8) | (p[at + 1] & 0xff)) : word(p, at);
		}
		return values;
	}

	static int word(byte[] b, int at) {
		// A big-endian signed int: ff ff ff fe gives -2.
		return (b[at] << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}
}
