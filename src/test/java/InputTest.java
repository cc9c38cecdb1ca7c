import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6: input reaches the VM's handlers, here their default, which forwards them to the server.
 */
public class InputTest {
	static final int TEXT = 0x01000000;

	@BeforeClass
	public static void connect() throws Exception {
		Client.connect();
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 4);
	}

	@Test
	public void keysReachHandlerOneAndTheKeyStateRegister() throws Exception {
		Client.display().keyPressed(Canvas.KEY_NUM5);
		assertArrayEquals(new int[] {'5', 1, 0}, Client.forwarded(1));
		Client.display().keyPressed(((Canvas) Client.current()).getKeyCode(Canvas.UP));
		assertArrayEquals(new int[] {3, 1, 0}, Client.forwarded(1));
		assertArrayEquals(new int[] {4}, Client.read(0x60000013, 1));
	}

	@Test
	public void pointerReachesHandlerTwo() throws Exception {
		Client.display().pointerPressed(10, 20);
		assertArrayEquals(new int[] {10, 20, 1}, Client.forwarded(2));
	}

	@Test
	public void enteredTextIsWrittenToMemoryAndReachesHandlerThree() throws Exception {
		Client.call(0x8000000C, TEXT, 0, 0, 10);
		Client.await(() -> Client.current() instanceof TextBox);
		((TextBox) Client.current()).setString("abc");
		Client.command("OK");
		Client.forwarded(3);
		assertArrayEquals(new int[] {'a', 'b', 'c', 0}, Client.read(TEXT, 4));
	}

	@Test
	public void anIncomingTextMessageReachesHandlerNine() throws Exception {
		TextMessage message = (TextMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {TextMessage.class}, (proxy, method, args) -> "hello");
		MessageConnection connection = (MessageConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MessageConnection.class}, (proxy, method, args) -> message);
		((MessageListener) Client.current()).notifyIncomingMessage(connection);
		assertArrayEquals(new int[] {0x68656c6c, 0x6f000000}, java.util.Arrays.copyOf(Client.forwarded(9), 2));
	}
}
