/**
 * Feeds longs and byte arrays into a digest.
 */
public final class DigestWriter {

    /**
     * The counter starts at 1.
     */
    public DigestWriter(OutputBuffer output) {
       
        this.output = output;
 
        this.buffer = new byte[20];
        
        // initialize the counter
        this.counter = 1L;
    }
    
    public long counter;
    
    private OutputBuffer output;
    
    public byte[] buffer;
    
    /**
     * Writes the eight bytes of a long, least significant first,
     * to the digest
     */
    public final void writeLong(long value) {
        // n=8 bytes for long
        for(int i=0; i!=8; i++) {
            this.output.writeByte((byte)value);
            value >>>= 8;
        }
    }
    
    /**
     *  Should write raw bytes to the digest engine.
     */
    public final void writeBytes(byte data[]) {   
        OutputBuffer out = this.output;
        int length = data.length;
        int offset = 0;

        // Fill up a partially filled block first
        for(; out.blockOffset != 0 && length > 0; length--) {
            out.writeByte(data[offset]);
            offset++;
        }

        // Process whole blocks directly
        while(length > out.block.length) {
            out.processBlock(data, offset);
            offset += out.block.length;
            length -= out.block.length;
            // processBlock is passed the bytes directly, so the byte count is added here.
            out.byteCount += out.block.length;
        }

        // Remaining bytes
        for(; length > 0; length--) {
            out.writeByte(data[offset]);
            offset++;
        }
    }

    /**
     *  Finishes the digest into data
     */
    public final void finish(byte data[]) {   
        output.finish(data);
    }
}
