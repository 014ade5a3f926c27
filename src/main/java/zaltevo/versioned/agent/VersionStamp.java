/*
 * Supplies fixed version and build time strings that the agent prints at startup.
 */
package zaltevo.versioned.agent;

public class VersionStamp {
  private static String m_BuildTime = "Thu Aug 07 17:18:20 CDT 2003";
  private static String m_Version   = "08.40.A5.00";

  public static String getBuildTime() {
    return m_BuildTime;
  }
  public static String getVersion() {
    return m_Version;
  }
}
