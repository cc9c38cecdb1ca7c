import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates the deflated data of type-11 cache entries.
 */
final class InflateInputStream extends InflaterInputStream {
    InflateInputStream(InputStream in) {
        // The default Inflater expects zlib-wrapped data, not raw deflate.
        super(in);
    }
}
