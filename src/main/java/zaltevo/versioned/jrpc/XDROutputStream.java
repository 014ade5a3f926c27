package zaltevo.versioned.jrpc;

/**
 * Writes XDR data (RFC 4506) to the end of an XDRMessageIOV.
 */
public class XDROutputStream {
  private XDRMessageIOV m_Message;

  public XDROutputStream(XDRMessageIOV message) {
    m_Message = message;
  }

  /**
   * Big-endian, most significant byte first: 0x01020304 writes 01 02 03 04.
   */
  public void xdrEncodeInt(int value) {
    byte[] bytes = new byte[4];

    bytes[0] = (byte)(value >> 24);
    bytes[1] = (byte)(value >> 16);
    bytes[2] = (byte)(value >> 8);
    bytes[3] = (byte)value;
    m_Message.addFullBuffer(bytes);
  }

  public void xdrEncodeBoolean(boolean value) {
    xdrEncodeInt(value ? 1 : 0);
  }

  /**
   * Variable-length opaque data: the length, then the bytes padded to a multiple of four.
   */
  public void xdrEncodeOpaque(byte[] value) {
    // New arrays are zero, so the padding bytes are zero; 5 bytes take 8.
    byte[] padded = new byte[(value.length + 3) & ~3];

    System.arraycopy(value, 0, padded, 0, value.length);
    xdrEncodeInt(value.length);
    m_Message.addFullBuffer(padded);
  }
}
