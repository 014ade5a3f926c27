/*
 * Runs the device listing program as a child process against the configured array and compares its
 * /dev lines with lines built from the same message catalog entry it formats with. Expected and
 * actual lines both go into sorted sets, so output order and repeated lines do not matter.
 * Variants switch off the native inquiry, set an older firmware, or leave only a local disk.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** SMdevices, started as the README starts it, on the device stand-in. */
public class DeviceIdentifierTest {
  private static final String MAIN = "zaltevo.versioned.agent.DeviceIdentifier";

  private static final String ARRAY = "Zaltevo Array 1";
  private static final String DATA_WWN = "600a0b80001d2a7f000000114f1c2c20";
  private static final String LOGS_WWN = "600a0b80001d2a7f000000124f1c2c44";
  private static final String UTM_WWN = "600a0b80001d2a7f000000004f1c2b31";

  private static String line(String device, String volume, int lun, String wwn, String... keys) {
    // Fields 0 to 4 are device, array, volume, LUN and WWN; fields 5 to 7 (path, controller,
    // ownership) stay empty unless keys are given, as the UTM LUN lines need.
    Object[] fields = { device, ARRAY, volume, Integer.toString(lun), wwn, "", "", "" };

    for (int i = 0; i < keys.length; i++) {
      // A null key leaves its field empty while later keys still fill their fields, as the
      // firmware test needs for a missing path.
      fields[5 + i] = keys[i] == null ? "" : AgentResource.getString(keys[i]);
    }
    return MessageFormat.format(AgentResource.getString("SMDEVICES_OUTPUT"), fields);
  }

  /**
   * The UTM LUN shows on one device per controller at LUN 31; each data volume has a preferred
   * path on its owning controller and an alternate path on the other.
   */
  private static final Set<String> ARRAY_DEVICES = new TreeSet<>(Arrays.asList(
      line("/dev/sdb", AgentResource.getString("UTM_LUN_NAME"), 31, UTM_WWN),
      line("/dev/sdc", AgentResource.getString("UTM_LUN_NAME"), 31, UTM_WWN),
      line("/dev/sdd", "Data_1", 0, DATA_WWN, "SMDEVICES_OUTPUT_PREFERRED_PATH", "CONTROLLER_A", "OWNED"),
      line("/dev/sde", "Data_1", 0, DATA_WWN, "SMDEVICES_OUTPUT_ALT_PATH", "CONTROLLER_B", "NOT_OWNED"),
      line("/dev/sdf", "Logs", 1, LOGS_WWN, "SMDEVICES_OUTPUT_ALT_PATH", "CONTROLLER_A", "NOT_OWNED"),
      line("/dev/sdg", "Logs", 1, LOGS_WWN, "SMDEVICES_OUTPUT_PREFERRED_PATH", "CONTROLLER_B", "OWNED")));

  /** The device lines that SMdevices prints, after checking its exit status. */
  private static Set<String> deviceLines(String configLines, int exitStatus) throws Exception {
    Process process = Programs.start(configLines, MAIN);
    String output = new String(process.getInputStream().readAllBytes());
    Set<String> lines = new TreeSet<>();

    // The program's output is the assert message, so a wrong status shows what it printed.
    assertEquals(output, exitStatus, process.waitFor());
    for (String line : output.split("\n")) {
      // Only device lines are kept, so headers and other text never reach the comparison.
      if (line.startsWith("/dev/")) {
        lines.add(line);
      }
    }
    return lines;
  }

  @Test(timeout = 60000)
  public void listsEachArrayDeviceAndNotTheLocalDisk() throws Exception {
    assertEquals(ARRAY_DEVICES, deviceLines("", 0));
  }

  /**
   * The longer timeout leaves room for inquiries carried through the UTM LUN, which must give the
   * same lines as the native inquiry.
   */
  @Test(timeout = 120000)
  public void withoutTheNativeInquiryListsTheSameDevicesThroughTheUTMLun() throws Exception {
    assertEquals(ARRAY_DEVICES, deviceLines("native.inquiry=false", 0));
  }

  @Test(timeout = 60000)
  public void firmwareBefore401HasNoPathOrOwnership() throws Exception {
    Set<String> lines = deviceLines("firmware=0350", 0);

    // Firmware 0350 leaves the path field empty and reports ownership as unavailable, while the
    // controller still shows.
    assertTrue(lines.toString(), lines.contains(line("/dev/sdd", "Data_1", 0, DATA_WWN, null, "CONTROLLER_A", "UNAVAILABLE")));
  }

  @Test(timeout = 60000)
  public void withNoArrayDeviceSaysSoAndExits1() throws Exception {
    Process process = Programs.start("devices=/dev/sda", MAIN);
    String output = new String(process.getInputStream().readAllBytes());

    // With only a local disk there is nothing to list, so the program prints its message and exits
    // with 1.
    assertEquals(1, process.waitFor());
    assertTrue(output, output.contains(AgentResource.getString("NO_DEVICES_FOUND")));
  }
}
