/*
 * Adapts OutputStream to the tunnel: every write becomes a byte array passed to
 * HttpTunnel.enqueue, which queues it for sending and throws IOException once disconnected.
 */
import java.io.IOException;
import java.io.OutputStream;

final class TunnelOutputStream extends OutputStream {

  private HttpTunnel tunnel;

  public TunnelOutputStream(HttpTunnel tunnel) {
    this.tunnel = tunnel;
  }

  public final void write(int i) throws IOException {
    tunnel.enqueue(new byte[] {(byte)i});
  }

  public final void write(byte[] data) throws IOException {
    write(data, 0, data.length);
  }

  public final void write(byte[] data, int offset, int length)
    throws IOException {
    // A copy is needed because enqueue keeps arrays of 256 bytes or fewer as they are, so later
    // changes by the caller would alter queued data.
    byte[] copy = new byte[length];

    System.arraycopy(data, offset, copy, 0, length);
    tunnel.enqueue(copy);
  }
}
