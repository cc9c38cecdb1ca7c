import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 3: the session through the HTTP tunnel, and the tunnel's rules.
 */
public class HttpTunnelTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.start();
	}

	@Test
	public void runsTheSessionThroughTheTunnel() throws Exception {
		Client.enter("http://localhost:" + Client.server.httpPort());
		Client.expect(6);
		Client.poke(0x00000010, 1234);
		assertArrayEquals(new int[] {1234}, Client.read(0x00000010, 1));
	}

	@Test
	public void encodesUpstreamBytesAsUrlEncodedBase64() throws Exception {
		Method base64 = HttpTunnel.class.getDeclaredMethod("base64Encode", byte[].class);
		Method url = HttpTunnel.class.getDeclaredMethod("urlEncode", String.class);
		base64.setAccessible(true);
		url.setAccessible(true);
		byte[] bytes = {(byte) 0xfb, (byte) 0xff, 0x3e, 0, 1};
		for (int n = 0; n <= bytes.length; n++) {
			byte[] part = java.util.Arrays.copyOf(bytes, n);
			assertEquals(Base64.getEncoder().encodeToString(part), base64.invoke(null, (Object) part));
		}
		assertEquals("-_.*a%2b%2f%3d+%01%7e", url.invoke(null, "-_.*a+/= \u0001~"));
	}

	@Test
	public void closesTheConnectRequestThatTheServerRefuses() throws Exception {
		boolean[] closed = new boolean[1];
		Object refused = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpConnection.class},
				(proxy, method, args) -> {
					closed[0] |= method.getName().equals("close");
					return method.getName().equals("getResponseCode") ? (Object) 500 : null;
				});
		ConnectorDelegate host = ImplFactory.getCGFImplementation("http://localhost");
		Object connector = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectorDelegate.class},
				(proxy, method, args) -> ((String) args[0]).startsWith("http://refused") ? refused : method.invoke(host, args));
		ImplFactory.registerGCF("http", connector);
		try {
			new HttpTunnel("refused:1");
			fail();
		} catch (IOException expected) {
			assertTrue(closed[0]);
		} finally {
			ImplFactory.unregistedGCF("http", connector);
		}
	}

	@Test
	public void queuesWritesInChunksOf256AndReadsStopAtARecordsEnd() throws Exception {
		CountDownLatch polled = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer held = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		held.createContext("/", exchange -> {
			if (exchange.getRequestURI().getQuery().contains("&d=")) {
				polled.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					// answer now
				}
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		held.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		held.start();
		try {
			HttpTunnel tunnel = new HttpTunnel("localhost:" + held.getAddress().getPort());
			polled.await();
			tunnel.getOutputStream().write(new byte[600]);
			Vector<?> outbound = HttpTunnel.getOutbound(tunnel);
			assertEquals(3, outbound.size());
			assertEquals(256, ((byte[]) outbound.elementAt(1)).length);
			assertEquals(88, ((byte[]) outbound.elementAt(2)).length);
			byte[] reused = {1, 2};
			tunnel.getOutputStream().write(reused);
			reused[0] = 9;
			assertEquals(1, ((byte[]) outbound.lastElement())[0]);

			Vector<Object> inbound = HttpTunnel.getInbound(tunnel);
			inbound.addElement(new byte[] {1, 2, 3});
			inbound.addElement(new byte[] {4, 5});
			InputStream in = tunnel.getInputStream();
			byte[] buffer = new byte[5];
			assertEquals(2, in.read(buffer, 0, 2));
			assertEquals(1, in.read(buffer, 2, 3));
			assertEquals(2, in.read(buffer, 3, 2));
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, buffer);

			tunnel.disconnect();
			assertEquals(-1, in.read());
			try {
				tunnel.getOutputStream().write(1);
				fail();
			} catch (IOException expected) {
				// the tunnel is down
			}
		} finally {
			release.countDown();
			held.stop(0);
		}
	}
}
