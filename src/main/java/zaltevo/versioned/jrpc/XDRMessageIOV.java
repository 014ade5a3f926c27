package zaltevo.versioned.jrpc;

import java.util.Vector;

/**
 * An XDR message held as a list of byte buffers.  Every buffer counts whole but
 * the last one, of which only the first bytes up to the message size count.
 */
public class XDRMessageIOV {
  private Vector m_Buffers     = new Vector();
  private int    m_MessageSize = 0;

  public void addFullBuffer(byte[] buffer) {
    m_Buffers.addElement(buffer);
    m_MessageSize += buffer.length;
  }

  /**
   * Only length bytes count, so add this buffer last; getBytes trims only the final buffer.
   */
  public void addLastBuffer(byte[] buffer, int length) {
    m_Buffers.addElement(buffer);
    m_MessageSize += length;
  }

  public byte[] getBuffer(int index) {
    return (byte[])m_Buffers.elementAt(index);
  }

  public int getMessageSize() {
    return m_MessageSize;
  }

  /**
   * The message as one array of getMessageSize() bytes.
   */
  public byte[] getBytes() {
    byte[] bytes = new byte[m_MessageSize];
    int    len   = 0;

    // Each buffer adds all its bytes until the size is reached: buffers of 4 and 10 with size 10
    // copy 4, then 6.
    for (int i = 0, bufIndex = 0; i < m_MessageSize; bufIndex++, i += len) {
      byte[] buffer = getBuffer(bufIndex);

      len = Math.min(buffer.length, m_MessageSize - i);
      System.arraycopy(buffer, 0, bytes, i, len);
    }
    return bytes;
  }
}
