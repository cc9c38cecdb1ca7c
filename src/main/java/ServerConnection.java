import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Server network comms thread
 */
public final class ServerConnection extends Thread {

	/**
	 * All link state is static and shared by every instance; only the thread whose object is still
	 * in instance keeps using it.
	 */
	private static DataInputStream input;
	private static Object connection;
	private static OutputStream output;
	private static ByteArrayOutputStream packetBuffer;
	private static DataOutputStream packetWriter;
	private static ByteArrayOutputStream batchBuffer;
	private static DataOutputStream batchWriter;
	/**
	 * Only the low 8 bits go on the wire in each ping, and they index sentTimes as a 256-slot
	 * ring.
	 */
	public static int sequence;
	private static int writeCounter;
	protected static int state = 0;
	private static byte[] header;

	private String host;
	private String port;
	private String httpPort;

	/**
	 * System is in connected state
	 */
	public static final int STATE_CONNECTED = 3;

	/**
	 * Trying a TCP connection
	 */
	static final int STATE_TRYING_TCP = 1;

	/**
	 * Trying an HTTP connection
	 */
	static final int STATE_TRYING_HTTP = 2;

	/**
	 * I/O error while connecting
	 */
	static final int STATE_FAILED = 5;

	/**
	 * Connection refused by the security policy
	 */
	static final int STATE_NOT_ALLOWED = 6;

	/**
	 * Connection not found
	 */
	static final int STATE_NOT_FOUND = 7;

	/**
	 * Connection opened, streams not yet set up
	 */
	static final int STATE_OPEN = 8;

	/**
	 * Quick I/O failure on the first attempt
	 */
	static final int STATE_RETRYING = 9;

	/**
	 * Connection needs to be (re)established
	 */
	static final int STATE_RECONNECT = 10;

	/**
	 * The byte array used to send PINGs to the server
	 */
	private static byte[] pingBuffer;

	static final byte COMMAND_PING = 0x0a;

	/**
	 * Transport state of the previous connect attempt; -1 means none.
	 */
	public static int lastState = -1;

	public static boolean httpEnabled = false;

	public static boolean tcpEnabled = true;

	static ServerConnection instance;

	/**
	 * Create a ServerConnection
	 *
	 * @param host The server host
	 * @param port The server port
	 * @param httpPort The HTTP port, "80" if this is NULL
	 */
	protected ServerConnection(final String host, final String port, String httpPort) {
		this.host = host;
		this.port = port;

		if (httpPort == null) {
			httpPort = "80";
		}

		// httpEnabled and tcpEnabled are read only here, so later changes do not affect this
		// instance; a null port or httpPort disables that transport.
		if (httpEnabled) {
			this.httpPort = httpPort;
		} else {
			this.httpPort = null;
		}

		if (!tcpEnabled) {
			// don't use TCP?
			this.port = null;
		}

		VmCanvas.log("PORTS" + this.port + " " + this.httpPort);
		
		if (httpEnabled) {
			VmCanvas.log("HTTP on");
		}
		if (tcpEnabled) {
			VmCanvas.log("TCP on");
		}

		// Set before the thread starts, so run never compares itself against an older object.
		instance = this;
		this.start();
	}

	/**
	 * Forces system to close the socket
	 */
	protected static final void close() {
		try {
			// close the input stream...
			if (input != null) {
				input.close();
			}

			// close the connection
			if (connection != null) {
				if (connection instanceof SocketConnection) {
					((SocketConnection)connection).close();
				} else if (connection instanceof HttpTunnel) {
					((HttpTunnel)connection).disconnect();
				}
			}
		} catch (final IOException ioe) {
			// report errors to console, but carry on...
			VmCanvas.log("Socket close failed");
		}

		// clear the old objects...
		connection = null;
		input = null;
	}

	/**
	 * Private method called by run to connect to the server
	 */
	private void connect() {
		// A fresh batch buffer on every connect drops any bytes left in the old one.
		batchBuffer = new ByteArrayOutputStream();
		batchWriter = new DataOutputStream(batchBuffer);

		// The previous connection is closed before reconnecting; close failures are ignored.
		if (connection != null) {
			// close the connection
			try {
				if (connection instanceof SocketConnection) {
					((SocketConnection)connection).close();
				} else if (connection instanceof HttpTunnel) {
					((HttpTunnel)connection).disconnect();
				}
			} catch (final IOException ioe) {
			}
		}

		// try to connect...
		int attemptCount = 0;

		// Starting from -1 makes the first attempt use TCP; at most 11 attempts follow, with
		// attemptCount running 1 to 11, stopping once connected.
		lastState = -1;
		state = STATE_RECONNECT;

		// keep trying to connect
		while (state != STATE_CONNECTED && attemptCount++ <= 10) {
			VmCanvas.log("connection attempt: " + attemptCount);
			if (attemptCount > 1) {
				// short pause between attempts
				try {
					// Together with the pause below, retries are spaced 3 s apart; the first
					// attempt starts at once.
					Thread.sleep(1500L);
				} catch (final InterruptedException ioe) {
					ioe.printStackTrace();
				}
			}

			// choose the transport for this attempt
			if (lastState == STATE_TRYING_TCP) {
				// try using HTTP rather than TCP
				if (this.httpPort != null) {
					state = STATE_TRYING_HTTP;
				}
			} else {
				// try using TCP
				state = STATE_TRYING_TCP;
				if (this.port == null) {
					state = STATE_TRYING_HTTP;
				}
			}

			// lastState keeps this attempt's transport even when the catch blocks change state.
			// After TCP, HTTP is tried if httpPort is set, otherwise TCP again (HTTP when port is
			// null), so with both enabled attempts alternate.
			lastState = state;

			if (attemptCount > 1) {
				try {
					Thread.sleep(1500L);
				} catch (final InterruptedException ioe) {
					ioe.printStackTrace();
				}
			}

			// Measures how quickly an attempt fails, for the first-attempt check below.
			final long start = System.currentTimeMillis();

			// try to open a connection
			try {
				if (state == STATE_TRYING_HTTP) {
					VmCanvas.log("Trying HTTP connect");
					connection = new HttpTunnel(this.host + ":" + this.httpPort);
					state = STATE_OPEN;
					output = ((HttpTunnel)connection).getOutputStream();
					input = new DataInputStream(((HttpTunnel)connection).getInputStream());
				} else { // use TCP
					VmCanvas.log("Trying TCP connect to " + this.host + " " + "port " + this.port);
					connection = Connector.open("socket://" + this.host + ":" + this.port, Connector.READ_WRITE);
					state = STATE_OPEN;
					input = ((SocketConnection)connection).openDataInputStream();
					output = ((SocketConnection)connection).openOutputStream();
				}

				VmCanvas.log("Connection: " + connection.toString());
				// now we have connected...
				state = STATE_CONNECTED;
				// lastState still holds the transport just used, so the 2 s wait follows HTTP
				// connects only.
				if (lastState == STATE_TRYING_HTTP) {
					// short delay after an HTTP connect
					try {
						Thread.sleep(2000L);
					} catch (final InterruptedException ioe) {
						ioe.printStackTrace();
					}
				}
			} catch (final SecurityException se) {
				// user has forbidden the application to use connections of this sort
				state = STATE_NOT_ALLOWED;
			} catch (final ConnectionNotFoundException cnfe) {
				// As with a security refusal, only the state is recorded and the loop goes on with
				// the next attempt.
				state = STATE_NOT_FOUND;
				continue;
			} catch (final IOException ioe) {
				state = STATE_FAILED;
				// A failure within 30 s on the first attempt resets lastState to -1, so attempt 2
				// retries TCP instead of switching to HTTP.
				if (System.currentTimeMillis() - start < 30000 && attemptCount <= 1) {
					lastState = -1;
					state = STATE_RETRYING;
				}
			}
		}

		// After 11 failed attempts the application is asked to finish.
		if (state != STATE_CONNECTED) {
			// we have failed to establish a connection to the server
			VmCanvas.finish();
		}
	}

	/**
	 * Runs the server communications thread
	 */
	@Override
	public final void run() {
		// setup our comms buffer
		packetBuffer = new ByteArrayOutputStream();
		packetWriter = new DataOutputStream(packetBuffer);
		// Each packet starts with a 4-byte header: command, session, and a big-endian 16-bit
		// length that counts the header itself.
		header = new byte[4];

		// connect to the server...
		this.connect();

		if (state != STATE_CONNECTED) {
			// get out of here as something has gone wrong!
			return;
		}

		// loop forever
		while (true) {
			try {
				if (state == STATE_RECONNECT) {
					// disconnected so mark the link as being re-established and try to reconnect
					VmCanvas.systemRegisters[15] = 1;
					VmCanvas.log("Trying to reconnect");
					this.connect();
					if (state != STATE_CONNECTED) {
						// try again in a bit!
						Thread.sleep(1000L);
						continue;
					}
				}

				// read the next packet off the wire...
				input.readFully(header);

				// Checked after the blocking read returns: if a newer object replaced instance or
				// the connection was cleared, this thread stops without handling the packet.
				if (instance != this || connection == null) {
					VmCanvas.log("Comm instance changed! Exiting");
					// just slightly out-of-date so die right away
					return;
				}

				// grab the various header fields I want as quickly as possible
				final int cmd = header[0] & 0xff;
				final int session = header[1] & 0xff;
				// E.g. length bytes 0x01 0x20 give 288, so 284 body bytes follow the header.
				final int len = ((header[2] & 0xff) << 8) | (header[3] & 0xff);

				// unknown command or packet too short?
				if (cmd >= 13 || len < 4) {
					// signalException does not skip the packet; it is still read and queued below.
					VmCanvas.signalException();
				}

				// assemble the network data into a buffer
				byte[] rest = null;

				// A length of exactly 4 is a header-only packet and leaves rest null.
				if (len > 4) {
					rest = new byte[len - 4];
					input.readFully(rest);
				}

				// create the output buffer
				packetBuffer.reset();

				// write the header into our output buffer
				packetWriter.write(cmd);
				// The packet is rebuilt so the queue gets header and body as one array;
				// toByteArray returns a copy, so resetting for the next packet does not alter it.
				packetWriter.write(session);
				packetWriter.writeShort(len);

				// write the data to the comms buffer
				if (len > 4) {
					packetWriter.write(rest);
				}

				// update total incoming bytes counter
				VmCanvas.systemRegisters[17] += len;

				// push the received PDU into the queue
				VmCanvas.incomingPackets.addElement(packetBuffer.toByteArray());

				// Every packet is queued; only while inputPending is set is the queue processed at
				// once and followed by a ping.
				if (VmCanvas.inputPending) {
					VmCanvas.processPackets();
					sendPing();
				}
			} catch (final Exception e) {
				// Any exception ends this thread, leaving state at STATE_RECONNECT, the
				// connection closed and instance null; the reconnect branch above is not reached
				// from here.
				VmCanvas.log("Exiting comm because of " + e);
				state = STATE_RECONNECT;
				if (connection != null) {
					try {
						if (connection instanceof SocketConnection) {
							((SocketConnection)connection).close();
						} else if (connection instanceof HttpTunnel) {
							((HttpTunnel)connection).disconnect();
						}
					} catch (final IOException ioe) {
					}
				}
				connection = null;
				instance = null;
				return;
			}
		}
	}

	/**
	 * Write (synchronous) a byte array holding a PDU to the wire
	 *
	 * @param byteData Bytes to write
	 */
	private static void writeBytes(byte[] byteData) {
		try {
			// do we need encrypting?
			if (VmCanvas.encryptionMode != 0 && !VmCanvas.configChanged) {
				int length = 0;
				byte[] data = new byte[4096];

				// are we stream or block ciphering?
				switch (VmCanvas.encryptionMode) {
					case 1: {
						// pad to nearest multiple of 8
						final byte[] bytes = new byte[length = byteData.length + 7 & ~7];
						System.arraycopy(byteData, 0, bytes, 0, byteData.length);
						StreamCipher.processBytes(bytes, 0, data, 0, length);
						break;
					}
					case 2:
						// encrypt as a single RSA block
						length = (data = VmCanvas.cipher.processBlock(byteData, 0, byteData.length)).length;
						break;
					default:
						break;
				}

				// now wrap our byte array up in another PDU
				batchBuffer.reset();
				// Wrapper packet type 9; writeByte keeps the low 8 bits of writeCounter, and the
				// length adds 4 for this header.
				batchWriter.writeByte(9);
				batchWriter.writeByte(writeCounter++);
				batchWriter.writeShort(length + 4);
				batchWriter.write(data, 0, length);
				byteData = batchBuffer.toByteArray();
			}

			// One retry after 500 ms; a second failure propagates.
			try {
				output.write(byteData);
			} catch (final Exception e) {
				// sleep for a bit...
				Thread.sleep(500L);
				output.write(byteData);
			}
			output.flush();
			// Cleared only after the write and flush succeed.
			VmCanvas.configChanged = false;
		} catch (final Throwable t) {
			// Rethrows checked exceptions unchanged without declaring them, so an IOException can
			// leave this method.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Sends the bytecode settings to the server
	 *
	 * @throws IOException if an I/O error occurs
	 */
	protected static final void sendSettings() throws IOException {
		// send any config changes we have
		sendChanges();
		batchBuffer.reset();
		batchWriter.writeByte(7);
		batchWriter.writeByte(VmCanvas.vmRegisters[0]);
		// Type 7 with vmRegisters[0] as second byte; length is 4 bytes per value plus the header,
		// e.g. vmRegisters[1] = 3 sends vmRegisters[2..4] with length 16.
		batchWriter.writeShort((VmCanvas.vmRegisters[1] << 2) + 4);
		for (int i = 0; i < VmCanvas.vmRegisters[1]; i++) {
			batchWriter.writeInt(VmCanvas.vmRegisters[i + 2]);
		}
		writeBytes(batchBuffer.toByteArray());
		VmCanvas.refreshResourceData();
	}

	/**
	 * Write extra config into the settings packet
	 *
	 * @throws IOException if an I/O error occurs
	 */
	protected static final void sendSettingsExtra() throws IOException {
		// send any config changes we have
		sendChanges();
		batchBuffer.reset();
		batchWriter.writeByte(7);
		batchWriter.writeByte(VmCanvas.vmRegisters[0]);
		// Fixed length 20: the 4-byte header plus systemRegisters[4] and vmRegisters[1] to [3].
		batchWriter.writeShort(20);
		batchWriter.writeInt(VmCanvas.systemRegisters[4]);
		for (int i = 1; i < 4; i++) {
			batchWriter.writeInt(VmCanvas.vmRegisters[i]);
		}

		writeBytes(batchBuffer.toByteArray());
		VmCanvas.refreshResourceData();
	}

	/**
	 * Flush the current packet in the buffer to the wire
	 *
	 * @param width The element type code of the PDU's block
	 *
	 * @throws IOException if an I/O error occurs
	 */
	private static void flushPacket(final int width) throws IOException {
		// The caller's bytes are copied out before the buffer is reused for the type-0 wrapper,
		// whose second byte is width.
		final byte[] body = batchBuffer.toByteArray();
		byte[] data;

		batchBuffer.reset();
		batchWriter.write(0);
		batchWriter.write(width);
		batchWriter.writeShort(body.length + 4);
		batchWriter.write(body);
		data = batchBuffer.toByteArray();
		// update total bytes out for statistics
		VmCanvas.systemRegisters[16] += data.length;
		writeBytes(data);
		// writeBytes may leave its encryption wrapper in batchBuffer; resetting lets the caller
		// start the next body empty.
		batchBuffer.reset();
	}

	/**
	 * Writes the handshake string to initiate the session
	 *
	 * @throws IOException if an I/O error occurs
	 */
	protected static final void sendHandshake() throws IOException {
		// Local buffers shadow the shared ones, and the result goes straight to output, so the
		// handshake is never encrypted, not counted and leaves configChanged untouched.
		final ByteArrayOutputStream batchBuffer = new ByteArrayOutputStream();
		final DataOutputStream batchWriter = new DataOutputStream(batchBuffer);

		// write the version info and the capability tags to the stream
		batchWriter.writeInt(305419896);
		batchWriter.writeInt(1);
		batchWriter.writeByte(57);
		batchWriter.writeInt(0);
		batchWriter.writeByte(58);
		batchWriter.writeInt(10240);
		batchWriter.writeByte(59);
		// Reported in whole KiB, rounded down, e.g. 5000 bytes gives 4.
		batchWriter.writeInt((int)(RecordCache.totalSize / 1024L));
		batchWriter.writeByte(43);
		batchWriter.writeShort(1024);
		batchWriter.writeByte(44);
		batchWriter.writeShort(128);
		batchWriter.writeByte(42);
		batchWriter.writeShort(VmCanvas.screenWidth);
		batchWriter.writeByte(41);
		batchWriter.writeShort(VmCanvas.screenHeight);
		batchWriter.writeByte(25);
		batchWriter.writeByte(32);
		batchWriter.writeByte(5);
		batchWriter.writeByte(16);
		batchWriter.writeByte(11);

		if (VmCanvas.maxTimerSlot > 0) {
			// send back the timer set-up data, if any
			batchWriter.writeByte(133);
			// Byte length of the timer values, 4 per slot 0 to maxTimerSlot, e.g. maxTimerSlot 3
			// gives 16; writeByte keeps the low 8 bits, so this holds up to maxTimerSlot 62.
			batchWriter.writeByte((VmCanvas.maxTimerSlot + 1) << 2);
			for (int i = 0; i <= VmCanvas.maxTimerSlot; i++) {
				batchWriter.writeInt(VmCanvas.systemRegisters[i + 39]);
			}
		}
		if (VmCanvas.hasPointerEvents) {
			batchWriter.writeByte(2);
		}
		batchWriter.writeByte(29);
		batchWriter.writeByte(VmCanvas.alphaLevel);

		for (int i = 0; i < 32; i++) {
			final byte[] feature;
			if ((feature = VmCanvas.getCustomFeature(i)) != null) {
				// Custom features use tags 192 to 223 with a one-byte length, so each must be at
				// most 255 bytes.
				batchWriter.writeByte(i + 192);
				batchWriter.writeByte(feature.length);
				batchWriter.write(feature);
			}
		}

		// grab the bytes to send...
		final byte[] byteData = batchBuffer.toByteArray();

		// open the output stream for sending
		batchBuffer.reset();
		// now wrap the message up in a PDU
		batchWriter.writeByte(6);
		// Handshake packet type 6 with session byte 0.
		batchWriter.writeByte(0);
		batchWriter.writeShort(byteData.length + 4);
		batchWriter.write(byteData);

		// send the handshake to the server...
		output.write(batchBuffer.toByteArray());
		output.flush();
	}

	/**
	 * Sends a client region back to the server as a packet
	 *
	 * @param start A byte-array offset
	 * @param len The region length, in elements
	 *
	 * @throws IOException if an I/O error occurs
	 */
	protected static final void sendRegion(final int start, final int len) throws IOException {
		// accept a region and send it to the server
		batchBuffer.reset();
		batchWriter.writeInt(start);

		// The top byte of start picks the array and the low 24 bits the offset; readMemory below
		// takes the full address.
		final int arraynum = start >> 24;
		int width = 0;

		// output the data
		switch (VmCanvas.arrayTypes[arraynum]) {
			// Width codes: 32 for bytes, 16 for shorts, 0 for ints; an unknown array type sends
			// only the start address with width 0.
			case 1:
				// reading a byte array
				width = 32;
				for (int i = 0; i < len; i++) {
					batchWriter.write(VmCanvas.readMemory(start + i));
				}
				break;
			case 2:
				width = 16;
				for (int i = 0; i < len; i++) {
					batchWriter.writeShort(VmCanvas.readMemory(start + i));
				}
				break;
			case 4:
				width = 0;
				for (int i = 0; i < len; i++) {
					batchWriter.writeInt(VmCanvas.readMemory(start + i));
				}
				break;
			default:
				break;
		}

		flushPacket(width);
	}

	/**
	 * Loop through the resources and package up any changes to send to the server
	 */
	protected static final void sendChanges() {
		try {
			int runLength = 0;

			// clear the update buffer ready to send resources
			batchBuffer.reset();

			// loop through the tracking resources and transmit any changes
			for (int resource = 0; resource < VmCanvas.resourceIds.length; resource++) {
				// A negative id marks an unused resource slot.
				if (VmCanvas.resourceIds[resource] >= 0) {
					final int loc = VmCanvas.resourceIds[resource];
					final int length = VmCanvas.resourceLengths[resource];
					final int array = loc >> 24;

					// find our update resource data
					final int offset = loc & 0xffffff;
					final byte arrayType = VmCanvas.arrayTypes[array];
					final int[] resourceData = VmCanvas.resourceData[resource];
					int width = 0;

					switch (arrayType) {
						case 1:
							// processing a byte array
							width = 32;
							for (int i = 0; i < length; i++) {
								final byte data = VmCanvas.byteArrays[array][offset + i];

								// Elements are compared with the resourceData snapshot; each run
								// of changes starts with its absolute address, ends at an
								// unchanged element or after 256 elements, and is sent as one
								// flushPacket.
								if (data != resourceData[i]) {
									if (runLength == 0x100) {
										flushPacket(width);
										runLength = 0;
									}
									// changed!
									if (runLength == 0) {
										// write the start offset
										batchWriter.writeInt(loc + i);
									}
									runLength++;
									batchWriter.write(data);
								} else if (runLength > 0) {
									flushPacket(width);
									runLength = 0;
								}
							}
							break;
						case 2:
							width = 16;
							for (int i = 0; i < length; i++) {
								final short data = VmCanvas.shortArrays[array][offset + i];

								if (data != resourceData[i]) {
									if (runLength == 0x100) {
										flushPacket(width);
										runLength = 0;
									}
									// changed!
									if (runLength == 0) {
										// write the start offset
										batchWriter.writeInt(loc + i);
									}
									runLength++;
									batchWriter.writeShort(data);
								} else if (runLength > 0) {
									flushPacket(width);
									runLength = 0;
								}
							}
							break;
						case 4:
							width = 0;
							for (int i = 0; i < length; i++) {
								final int data = VmCanvas.intArrays[array][offset + i];

								if (data != resourceData[i]) {
									if (runLength == 0x100) {
										flushPacket(width);
										runLength = 0;
									}
									// changed!
									if (runLength == 0) {
										// write the start offset
										batchWriter.writeInt(loc + i);
									}
									runLength++;
									batchWriter.writeInt(data);
								} else if (runLength > 0) {
									flushPacket(width);
									runLength = 0;
								}
							}
							break;
						default:
							break;
					}

					// flush any outstanding changes to this resource
					if (runLength > 0) {
						// A run still open at the end of a resource is sent before the next
						// resource.
						flushPacket(width);
						runLength = 0;
					}
				}
			}
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Sends a PING to the server and records the time it was sent
	 *
	 * @return TRUE
	 */
	protected static final boolean sendPing() {
		// Register 15 must be 2, otherwise nothing is sent; the method returns true on every path.
		if (VmCanvas.systemRegisters[15] == 2) {
			// we are connected and so can send the PING
			if (pingBuffer == null) {
				// create a PING packet
				final ByteArrayOutputStream batch = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(batch);

				try {
					out.writeByte(COMMAND_PING);
					// Built once; later calls patch only the sequence byte.
					out.writeByte(sequence & 0xff);
					out.writeShort(4);
				} catch (final IOException ioe) {
					return true;
				}
				pingBuffer = batch.toByteArray();
			} else {
				// update the ping buffer with the latest sequence number
				pingBuffer[1] = (byte)sequence;
			}
			final long currentTime = System.currentTimeMillis();

			// if no reply time is recorded yet then use the current time
			if (VmCanvas.lastReplyTime == 0) {
				// With no reply time yet, the first ping reports zero latency.
				VmCanvas.lastReplyTime = currentTime;
			}

			// write the PING
			try {
				output.write(pingBuffer);
				output.flush();
			} catch (final IOException ioe) {
				// give up on this PING
				return true;
			}

			// time this sent the PING
			VmCanvas.sentTimes[sequence++ & 0xff] = System.currentTimeMillis();

			// record the time since the last reply if it is long
			final int latency = (int)(currentTime - VmCanvas.lastReplyTime);

			// Latency runs from the last reply to just before this write; only values above 2000
			// ms are stored, smaller ones leave register 18 unchanged.
			if (latency > 2000) {
				VmCanvas.systemRegisters[18] = latency;
			}
		}

		return true;
	}

	/**
	 * Rethrows any throwable without declaring it
	 *
	 * @param thrown The throwable to rethrow
	 * @return never returns
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable is thrown as-is; the return type
		// lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
