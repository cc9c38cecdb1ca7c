import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/*
 * Client driven poll thread of an HttpTunnel: each request carries the
 * next outbound chunk, or none, and its reply the next inbound record.
 */
final class PollThread extends Thread {

    // How long to wait for outbound data before polling with an empty chunk
    private static final long POLL_INTERVAL = 200;

    private final HttpTunnel tunnel;

    PollThread(HttpTunnel tunnel) {
	this.tunnel = tunnel;
    }

    public final void run() {
	Vector outbound = HttpTunnel.getOutbound(tunnel);
	Vector inbound = HttpTunnel.getInbound(tunnel);
	try {
	    while(HttpTunnel.isConnected(tunnel)) {
		byte[] chunk;
		synchronized(outbound) {
		    if(outbound.isEmpty()) {
			// Waits at most POLL_INTERVAL ms; the list is checked again because the wait can end
			// with it still empty.
			outbound.wait(POLL_INTERVAL);
		    }
		    if(outbound.isEmpty()) {
			// An empty chunk still makes a request, which is how inbound data gets fetched.
			chunk = new byte[0];
		    }
		    else {
			chunk = (byte[]) outbound.elementAt(0);
			outbound.removeElementAt(0);
		    }
		}

		// Runs outside the lock, so code adding to outbound is not held up by the HTTP round trip.
		HttpTunnel.connectWith(tunnel, chunk);
		HttpConnection c = HttpTunnel.getConnection(tunnel);
		if(c.getResponseCode() != HttpConnection.HTTP_OK) {
		    throw new Exception(c.getResponseMessage());
		}
		InputStream in = c.openInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int n;
		while((n = in.read(buf)) > 0) {
		    body.write(buf, 0, n);
		}
		in.close();
		c.close();

		// Empty replies add nothing, so readers never get a zero-length record.
		if(body.size() > 0) {
		    synchronized(inbound) {
			inbound.addElement(body.toByteArray());
			inbound.notifyAll();
		    }
		}
	    }
	}
	catch(Exception e) {
	    // Any failure, a reply other than 200 included, ends the loop and marks the tunnel down.
	    HttpTunnel.setLastError(e.toString());
	    HttpTunnel.markDisconnected(tunnel);
	}
    }
}
