public final class PaddingCalc {

  // the key whose modulus' bit length sizes both results
  ByteSource key;

  // when true, getInputBlockSize() is one byte smaller than getOutputBlockSize()
  boolean forEncryption;

  PaddingCalc() {
  }
  
  /**
   * Number of bytes needed for the key's modulus, one less when encrypting.
   */
  public final int getInputBlockSize() {
    // Example: a 17-bit value needs (17 + 7) / 8 = 3 bytes.
    int bitLength = this.key.modulus.bitLength();
    if(this.forEncryption) {
      // A zero value gives -1 here.
      return (bitLength + 7) / 8 - 1;
    }
    return (bitLength + 7) / 8;
  }

  /**
   * Number of bytes needed for the key's modulus, one less when decrypting.
   */
  public final int getOutputBlockSize() {
    int bitLength = this.key.modulus.bitLength();
    if(this.forEncryption) {
      return (bitLength + 7) / 8;
    }
    return (bitLength + 7) / 8 - 1;
  }
}
