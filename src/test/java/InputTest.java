/*
 * Checks that key, pointer, text-entry and SMS input each reach a numbered VM handler, whose
 * default forwards the values the test reads back. Dynamic proxies stand in for the host's push
 * registry and SMS connection. The client finds one registered connection and hands it a listener
 * that a test can fire. Setup must run first, since the SMS test fires the listener captured
 * there.
 */
import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Job 6: input reaches the VM's handlers, here their default, which forwards them to the server.
 */
public class InputTest {
	/**
	 * Address of element 0 in array slot 1, allocated in connect, where entered text is written.
	 */
	static final int TEXT = 0x01000000;
	static MessageConnection connection;
	static MessageListener listener;

	static Object proxy(InvocationHandler handler, Class<?>... types) {
		return Proxy.newProxyInstance(InputTest.class.getClassLoader(), types, handler);
	}

	@BeforeClass
	public static void connect() throws Exception {
		// the host's push registry lists an SMS connection, whose listener it keeps to tell of messages
		TextMessage message = (TextMessage) proxy((proxy, method, args) -> "hello", TextMessage.class);
		// Every call other than setMessageListener answers with the same message, so whatever the
		// client reads from the connection is "hello".
		connection = (MessageConnection) proxy((proxy, method, args) -> {
			if (method.getName().equals("setMessageListener")) {
				listener = (MessageListener) args[0];
			}
			return message;
		}, MessageConnection.class);
		// The registry answers with the one SMS URL, which leads the client to open it through the
		// sms connector registered below.
		ImplFactory.register(PushRegistryDelegate.class,
				proxy((proxy, method, args) -> new String[] {"sms://:5000"}, PushRegistryDelegate.class, Implementation.class));
		ImplFactory.registerGCF("sms", proxy((proxy, method, args) -> connection, ConnectorDelegate.class));
		Client.connect();
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 4);
	}

	@Test
	public void keysReachHandlerOneAndTheKeyStateRegister() throws Exception {
		Client.display().keyPressed(Canvas.KEY_NUM5);
		assertArrayEquals(new int[] {'5', 1, 0}, Client.forwarded(1));
		Client.display().keyPressed(((Canvas) Client.current()).getKeyCode(Canvas.UP));
		assertArrayEquals(new int[] {3, 1, 0}, Client.forwarded(1));
		// Register 19 holds the key state, which reads 4 after UP.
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
		// The text lands one character per element, ended by a 0.
		assertArrayEquals(new int[] {'a', 'b', 'c', 0}, Client.read(TEXT, 4));
	}

	@Test
	public void anIncomingTextMessageOnARegisteredConnectionReachesHandlerNine() throws Exception {
		listener.notifyIncomingMessage(connection);
		// The message text comes back packed four bytes to a word, high byte first, with a zero
		// byte after its last character.
		assertArrayEquals(new int[] {0x68656c6c, 0x6f000000}, java.util.Arrays.copyOf(Client.forwarded(9), 2));
	}
}
