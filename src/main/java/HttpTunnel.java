import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTunnel {

    // Last error, used as message when the tunnel is disconnected
    private static String lastError;

    // Current open http connection
    private HttpConnection httpConnection = null;
    // Unique number used by server to identify connection
    private long startTime;

    // Input complete records from the server
    private Vector inbound = new Vector();
    // Keep track of position of reading in inbound
    private int readOffset = 0;

    // Same concept for outbound record to server
    private Vector outbound = new Vector();    

    private Thread pollThread = new PollThread(this);

    private InputStream inputStream;
    private OutputStream outputStream;
    private final String baseUrl;
    private boolean connected;

    private static char[] base64Alphabet = new char[64];

    static {
	int q = 0;
	for(char c = 'A'; c <= 'Z'; c++) {
	    base64Alphabet[q++] = c;
	}
	for(char c = 'a'; c <= 'z'; c++) {
	    base64Alphabet[q++] = c;
	}
	for(char c = '0'; c <= '9'; c++) {
	    base64Alphabet[q++] = c;
	}
	base64Alphabet[q++] = '+';
	base64Alphabet[q] = '/';
    }

    private static String urlEncode(String input) {
	StringBuffer result = new StringBuffer();

	for(int i = 0; i < input.length(); i++) {
	    char c = input.charAt(i);
	    if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
	       (c >= '0' && c <= '9') || (c == '.' || c == '-' ||
	       c == '*' || c == '_')) {
		result.append(c);
	    }
	    else if(c == ' ') {
		result.append('+');
	    }
	    else {
		result.append('%');
		// Characters below 16 get a leading zero so each escape has two hex digits.
		if(c < 16) {
		    result.append('0');
		}
		result.append(Integer.toHexString(c));
	    }
	}
	return result.toString();
    }

    private static String base64Encode(byte[] buf) {
	int size = buf.length;
	// Number of output characters before padding
	int dataLength = ((size << 2) + 2) / 3;
	char[] ar = new char[((size + 2) / 3) * 4];
	int pos = 0;
	int i = 0;
	while(i < size) {
	    int b0 = buf[i++] & 0xff;
	    // Missing input bytes read as zero; the padding check covers their characters.
	    int b1 = (i < size) ? buf[i++] & 0xff : 0;
	    int b2 = (i < size) ? buf[i++] & 0xff : 0;

	    int i0 = b0 >>> 2;
	    int i1 = ((b0 & 3) << 4) | (b1 >>> 4);
	    int i2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
	    int i3 = b2 & 0x3F;

	    ar[pos++] = base64Alphabet[i0];
	    ar[pos++] = base64Alphabet[i1];
	    ar[pos] = (pos < dataLength) ? base64Alphabet[i2] : '=';
	    pos++;
	    ar[pos] = (pos < dataLength) ? base64Alphabet[i3] : '=';
	    pos++;
	}
	return new String(ar);
    }

    private void openConnection(byte[] outBytes, boolean connecting) throws IOException {
	// Calculate url
	String urlSuffix = "";
	
	if(connecting) {
	    urlSuffix = "&connect=true";
	}
	else {
	    // Outbound bytes go in the query string, Base64 and then URL encoded, because the request
	    // is a GET.
	    urlSuffix = "&d=" + urlEncode(base64Encode(outBytes));
	}
	
	httpConnection = (HttpConnection) Connector.open(baseUrl +
							 urlSuffix);
	httpConnection.setRequestMethod("GET");
    }

    /*
     * Read bytes from the inbound queue
     */
    private int readInbound(byte[] buf, int offset, int len) {
	if(!connected) {
	    return -1;
	}
	else {
	    synchronized(inbound) {
		if(inbound.isEmpty()) {
		    // Zero means nothing yet; -1 means disconnected.
		    return 0;
		}
		else {
		    byte[] current = (byte[]) inbound.elementAt(0);
		    // One call never reads past the current record, so it may return fewer than len bytes.
		    if((current.length - readOffset) < len) {
			// Return whatever we have saved
			int tempLen = current.length - readOffset;
			System.arraycopy(current, readOffset, buf, offset, tempLen);
			inbound.removeElementAt(0);
			readOffset = 0;
			return tempLen;
		    }
		    else {
			// Enough data in the current record
			System.arraycopy(current, readOffset, buf, offset, len);
			readOffset += len;
			if(readOffset == current.length) {
			    inbound.removeElementAt(0);
			    readOffset = 0;
			}
			return len;
		    }
		}
	    }
	}
    }

    /*
     * Construct the HttpTunnel by opening the URL given by host
     * and an optional port
     */
    public HttpTunnel(String host) throws IOException {
	startTime = System.currentTimeMillis();
	// The start time in the URL is the id the server uses for this tunnel.
	baseUrl = "http://" + host + "/HPRX/" + "?id=" + startTime;
	lastError = null;
	connected = false;
	try {
	    // First an empty call to connect
	    openConnection(null, true);
	    int resp = httpConnection.getResponseCode();
	    if(resp != HttpConnection.HTTP_OK) {
		throw new IOException(httpConnection.getResponseMessage());
	    }
	}
	catch(Throwable t) {
	    // Any failure during the connect request, runtime errors included, is turned into an
	    // IOException.
	    throw new IOException(t.getMessage());
	}
	finally {
	    if(httpConnection != null) {
		httpConnection.close();
	    }
	}

	outputStream = new TunnelOutputStream(this);
	inputStream = new TunnelInputStream(this);
	// connected is set only after both streams exist.
	connected = true;
	
	// Client driven poll thread
	pollThread.start();
    }
    
    /*
     * Close the connection.
     */
    public final void disconnect() throws IOException {
	connected = false;
	if(httpConnection != null) {
	    httpConnection.close();
	}
    }

    /*
     * Queue outdata for sending to server
     */
    final void enqueue(byte[] outdata) throws IOException {
	if(!connected) {
	    // The last recorded error, if any, is the message, so a writer sees why the tunnel went
	    // down.
	    throw new IOException(lastError != null ? lastError : "Tunnel disconnected");
	}
	synchronized(outbound) {
	    // Writes over 256 bytes are split into chunks of 256 bytes at most, in order.
	    if(outdata.length > 256) {
		// Break into chunks
		int i = 0;
		while(i < outdata.length) {
		    int toCopy = outdata.length - i > 256 ? 256 : outdata.length - i;
		    byte[] data = new byte[toCopy];
		    System.arraycopy(outdata, i, data, 0, toCopy);
		    i += toCopy;
		    outbound.addElement(data);
		}
	    }
	    else {
		outbound.addElement(outdata);
	    }
	    // Wakes a thread waiting on outbound.
	    outbound.notify();
	}
    }

    /*
     * Return the input stream on which app reads bytes
     */
    public final InputStream getInputStream() {
	return inputStream;
    }

    /*
     * Return the output stream on which app writes bytes
     */
    public final OutputStream getOutputStream() {
	return outputStream;
    }

    /*
     * Helper methods to get instance variables from
     * child classes
     */
    static Vector getOutbound(HttpTunnel t) {
	return t.outbound;
    }

    static boolean isConnected(HttpTunnel t) {
	return t.connected;
    }

    static HttpConnection getConnection(HttpTunnel t) {
	return t.httpConnection;
    }

    static void connectWith(HttpTunnel t, byte[] b) throws IOException {
	t.openConnection(b, false);
    }

    static Vector getInbound(HttpTunnel t) {
	return t.inbound;
    }

    static void setLastError(String s) {
	lastError = s;
    }

    static void markDisconnected(HttpTunnel t) {
	t.connected = false;
    }

    static String getLastError() {
	return lastError;
    }

    static int readInboundFor(HttpTunnel t, byte[] b, int offset, int len) {
	return t.readInbound(b, offset, len);
    }
}
