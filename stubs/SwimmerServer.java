/*
 * A plain stand-in for the Swimmer server, which can't be had. It is no server of its own:
 * it speaks the client's framing over TCP and over the HTTP tunnel, answers pings, sends
 * the packets of a script a person writes and prints what the client sends back.
 *
 *   java stubs/SwimmerServer.java [--tcp PORT] [--http PORT] SCRIPT
 *
 * TCP listens on 8889 and HTTP on 8080 unless told otherwise. The script has one packet a
 * line: hex bytes of the command, the sub-command and the body (the stand-in adds the
 * length); '#' starts a comment; a line "wait" holds the rest until the client sends a
 * packet other than a ping. The script starts after each handshake (command 6).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SwimmerServer {

	private final ServerSocket tcp;
	private final HttpServer http;
	private final List<String> script;
	private final Map<String, Session> tunnels = new HashMap<String, Session>();
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private volatile Session current;
	private volatile boolean closed;
	PrintStream out = System.out;

	/**
	 * Starts both listeners; port 0 takes a free one.
	 */
	public SwimmerServer(int tcpPort, int httpPort, List<String> script) throws IOException {
		this.script = script;
		tcp = new ServerSocket(tcpPort);
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/HPRX/", this::tunnel);
		http.start();
		Thread acceptor = new Thread(() -> {
			try {
				while (!closed) {
					Socket s = tcp.accept();
					Session session = new Session(s.getOutputStream());
					current = session;
					new Thread(() -> session.readFrom(s)).start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int tcpPort() {
		return tcp.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/**
	 * Sends one packet, given as command, sub-command and body, to the newest session.
	 */
	public void send(byte[] packet) throws IOException {
		current.send(packet);
	}

	/**
	 * The next packet the client sent, pings aside, header included; null after the timeout.
	 */
	public byte[] receive(long millis) throws InterruptedException {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Cuts the newest session, as a network failure would.
	 */
	public void drop() throws IOException {
		current.close();
	}

	public void close() throws IOException {
		closed = true;
		tcp.close();
		http.stop(0);
		if (current != null) {
			current.close();
		}
	}

	private void tunnel(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String id = query.get("id");
		Session session;
		synchronized (tunnels) {
			if ("true".equals(query.get("connect"))) {
				session = new Session(new ByteArrayOutputStream());
				tunnels.put(id, session);
				current = session;
			}
			session = tunnels.get(id);
		}
		byte[] reply = new byte[0];
		int status = 200;
		if (session == null || session.closed) {
			status = 404;
		} else if (query.containsKey("d")) {
			session.accept(Base64.getDecoder().decode(query.get("d")));
			reply = session.takeDownstream();
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		if (reply.length > 0) {
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	/**
	 * One client connection: its upstream parser and downstream writer.
	 */
	private final class Session {
		private final OutputStream downstream;
		private final ByteArrayOutputStream upstream = new ByteArrayOutputStream();
		private Socket socket;
		private int packetsIn;
		volatile boolean closed;

		Session(OutputStream downstream) {
			this.downstream = downstream;
		}

		void readFrom(Socket s) {
			socket = s;
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] header = new byte[4];
				while (true) {
					in.readFully(header);
					int len = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
					byte[] packet = new byte[Math.max(len, 4)];
					System.arraycopy(header, 0, packet, 0, 4);
					in.readFully(packet, 4, packet.length - 4);
					handle(packet);
				}
			} catch (IOException e) {
				closed = true;
			}
		}

		/**
		 * Upstream bytes from the tunnel; whole packets are handled.
		 */
		synchronized void accept(byte[] bytes) throws IOException {
			upstream.write(bytes);
			byte[] all = upstream.toByteArray();
			int pos = 0;
			while (all.length - pos >= 4) {
				int len = Math.max(((all[pos + 2] & 0xff) << 8) | (all[pos + 3] & 0xff), 4);
				if (all.length - pos < len) {
					break;
				}
				byte[] packet = new byte[len];
				System.arraycopy(all, pos, packet, 0, len);
				pos += len;
				handle(packet);
			}
			upstream.reset();
			upstream.write(all, pos, all.length - pos);
		}

		private void handle(byte[] packet) throws IOException {
			if (packet[0] == 10) {
				send(new byte[] {10, packet[1]});
				return;
			}
			StringBuilder line = new StringBuilder();
			for (byte b : packet) {
				line.append(String.format("%02x", b & 0xff));
			}
			out.println(line);
			received.add(packet);
			synchronized (this) {
				packetsIn++;
				notifyAll();
			}
			if (packet[0] == 6) {
				new Thread(this::runScript).start();
			}
		}

		private void runScript() {
			try {
				for (String line : script) {
					line = line.replaceAll("#.*", "").trim();
					if (line.equals("wait")) {
						synchronized (this) {
							int seen = packetsIn;
							while (packetsIn == seen && !closed) {
								wait(500);
							}
						}
					} else if (line.length() > 0) {
						send(hex(line));
					}
				}
			} catch (Exception e) {
				out.println("script stopped: " + e);
			}
		}

		/**
		 * Frames command, sub-command and body with the length and sends it.
		 */
		synchronized void send(byte[] packet) throws IOException {
			int len = packet.length + 2;
			downstream.write(packet, 0, 2);
			downstream.write(len >> 8);
			downstream.write(len);
			downstream.write(packet, 2, packet.length - 2);
			downstream.flush();
		}

		synchronized byte[] takeDownstream() {
			ByteArrayOutputStream buffer = (ByteArrayOutputStream) downstream;
			byte[] bytes = buffer.toByteArray();
			buffer.reset();
			return bytes;
		}

		void close() throws IOException {
			closed = true;
			if (socket != null) {
				socket.close();
			}
		}
	}

	static byte[] hex(String text) {
		text = text.replaceAll("\\s", "");
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static void main(String[] args) throws IOException {
		int tcpPort = 8889;
		int httpPort = 8080;
		String file = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--tcp")) {
				tcpPort = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--http")) {
				httpPort = Integer.parseInt(args[++i]);
			} else {
				file = args[i];
			}
		}
		if (file == null) {
			System.err.println("usage: java stubs/SwimmerServer.java [--tcp PORT] [--http PORT] SCRIPT");
			System.exit(2);
		}
		SwimmerServer server = new SwimmerServer(tcpPort, httpPort, Files.readAllLines(Paths.get(file)));
		System.out.println("listening: tcp " + server.tcpPort() + ", http " + server.httpPort());
	}
}
