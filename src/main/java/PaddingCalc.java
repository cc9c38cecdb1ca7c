public final class PaddingCalc {

  // the key whose modulus' bit length sizes both results
  ByteSource state;

  // when true, bytesFloor() is one byte smaller than bytesCeil()
  boolean reversed;

  PaddingCalc() {
  }
  
  /**
   * Number of bytes needed for the state's value, one less when reversed.
   */
  public final int bytesFloor() {
    // Example: a 17-bit value needs (17 + 7) / 8 = 3 bytes.
    int bitLength = this.state.modulus.bitLength();
    if(this.reversed) {
      // A zero value gives -1 here.
      return (bitLength + 7) / 8 - 1;
    }
    return (bitLength + 7) / 8;
  }

  /**
   * Number of bytes needed for the state's value, one less when not reversed.
   */
  public final int bytesCeil() {
    int bitLength = this.state.modulus.bitLength();
    if(this.reversed) {
      return (bitLength + 7) / 8;
    }
    return (bitLength + 7) / 8 - 1;
  }
}
