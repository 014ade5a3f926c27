package zaltevo.versioned.agent;

/**
 * Describes one UTM LUN found on this host: its device name, the LBA to which token
 * requests are written, and the most blocks it takes in one I/O.
 */
public class UTMDeviceDescriptor {
  private String m_UTMDeviceName;
  private int    m_UTMTokenLBA;
  private int    m_MaxIOBlocks;

  /**
   * The values are stored as given and never checked or changed.
   */
  public UTMDeviceDescriptor(String deviceName, int tokenLBA, int maxIOBlocks) {
    m_UTMDeviceName = deviceName;
    m_UTMTokenLBA   = tokenLBA;
    m_MaxIOBlocks   = maxIOBlocks;
  }

  public String getUTMDeviceName() {
    return m_UTMDeviceName;
  }

  public int getUTMTokenLBA() {
    return m_UTMTokenLBA;
  }
}
