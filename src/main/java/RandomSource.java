/**
 * Random numbers from a digest, seeded from the clock.
 */
public final class RandomSource {

    private final DigestWriter writer = new DigestWriter(new OutputBuffer());

    // bytes of the writer's buffer already handed out
    private int used;

    public RandomSource() {
        writer.writeLong(System.currentTimeMillis());
        // The digest of the clock becomes the first state in the writer's buffer.
        writer.finish(writer.buffer);
    }

    /**
     * The next four bytes of the digest output, a new digest of the state and the counter
     * when they run out.
     */
    public final int nextInt() {
        byte[] state = writer.buffer;
        // Refills when fewer than four unused bytes remain; any leftover bytes are skipped.
        if (used + 4 > state.length) {
            writer.writeBytes(state);
            writer.writeLong(writer.counter++);
            writer.finish(state);
            used = 0;
        }
        // Big-endian: bytes 01 02 03 04 give 0x01020304.
        int value = ((state[used] & 0xff) << 24) | ((state[used + 1] & 0xff) << 16)
            | ((state[used + 2] & 0xff) << 8) | (state[used + 3] & 0xff);
        used += 4;
        return value;
    }
}
