/*
 * Serves the tunnel's inbound records as a blocking InputStream, pulling bytes through
 * HttpTunnel.readInboundFor and sleeping on the inbound vector, which PollThread fills and
 * notifies, while none are there.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class TunnelInputStream extends InputStream {

  private HttpTunnel tunnel;

  public TunnelInputStream(HttpTunnel tunnel) {
    this.tunnel = tunnel;
  }

  public final int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  /**
   * Blocks until the tunnel has bytes; -1 once it is down.
   */
  public final int read(byte[] data, int offset, int length)
    throws IOException {
    Vector inbound = HttpTunnel.getInbound(tunnel);
    while (true) {
      int n = HttpTunnel.readInboundFor(tunnel, data, offset, length);
      // A zero-length read returns at once instead of waiting for bytes it could not take.
      if (n != 0 || length == 0) {
        return n;
      }
      synchronized (inbound) {
        if (inbound.isEmpty()) {
          try {
            inbound.wait(100);
          } catch (InterruptedException e) {
            throw new IOException(e.toString());
          }
        }
      }
    }
  }
}
