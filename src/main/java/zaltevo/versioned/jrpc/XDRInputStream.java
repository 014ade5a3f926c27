/*
 * Decodes XDR ints, booleans and variable-length opaques from a flat copy of an XDRMessageIOV,
 * moving one cursor forward. Each read first checks through need() that enough bytes remain.
 */
package zaltevo.versioned.jrpc;

/**
 * Reads XDR data (RFC 4506) from an XDRMessageIOV.  Reading past its end is an RPCError.
 */
public class XDRInputStream {
  private byte[] m_Bytes;
  private int    m_Position = 0;

  public XDRInputStream(XDRMessageIOV message) {
    m_Bytes = message.getBytes();
  }

  private void need(int count) throws RPCError {
    // Checking against the bytes left means a large count cannot overflow, and a negative length,
    // from an unsigned value over 2^31, is refused as well.
    if (count < 0 || count > m_Bytes.length - m_Position) {
      throw new RPCError("XDR: message too short, " + count + " bytes needed at " + m_Position +
                         " of " + m_Bytes.length);
    }
  }

  public int xdrDecodeInt() throws RPCError {
    need(4);
    int value = ((m_Bytes[m_Position] & 0xFF) << 24) | ((m_Bytes[m_Position+1] & 0xFF) << 16) |
                ((m_Bytes[m_Position+2] & 0xFF) << 8) | (m_Bytes[m_Position+3] & 0xFF);
    m_Position += 4;
    return value;
  }

  public boolean xdrDecodeBoolean() throws RPCError {
    return xdrDecodeInt() != 0;
  }

  public byte[] xdrDecodeOpaque() throws RPCError {
    int length = xdrDecodeInt();

    need(length);
    byte[] value = new byte[length];
    System.arraycopy(m_Bytes, m_Position, value, 0, length);
    // The cursor skips the padding to the next multiple of four; for example, a 5-byte opaque
    // moves it 8.
    m_Position += (length + 3) & ~3;
    return value;
  }
}
