/*
 * Runs the Windows launcher as a separate Java process under the stubs.ServiceHost class and
 * checks its life cycle from outside: the startup events on standard error, a SYMbol discovery
 * answered over TCP port 2463, and an exit status of 0 once the host's standard input is closed. A
 * second test gives the process a library path that holds only the event-log library and expects
 * the resulting link error to be written as an event. The @After method destroys whatever process
 * a test left in m_Service.
 */
package zaltevo.launcher.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import zaltevo.versioned.agent.AgentResource;
import zaltevo.versioned.agent.Programs;
import zaltevo.versioned.agent.SYMbolClient;
import zaltevo.versioned.agent.VersionStamp;
import zaltevo.versioned.jrpc.XDRvoid;
import zaltevo.versioned.symbol.DiscoveryResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

/** The launcher, started through the service-host stand-in as the README starts it. */
public class SMagentTest {
  private Process m_Service;

  @After
  public void stopService() throws Exception {
    Programs.stop(m_Service);
  }

  @Test(timeout = 60000)
  public void runsTheAgentAsAServiceUntilTheHostStopsIt() throws Exception {
    // An empty config string keeps the default device config; the launcher's INFO lines are read
    // from standard error.
    m_Service = Programs.start("", "stubs.ServiceHost");
    BufferedReader events = new BufferedReader(new InputStreamReader(m_Service.getErrorStream()));
    // Blocks until the RUNNING line appears, or fails if the stream ends first; the text read so
    // far is what the next asserts search.
    String startup = Programs.readUntil(events, "INFO: " + AgentResource.getString("RUNNING"));

    assertTrue(startup, startup.contains("INFO: " + AgentResource.getString("VERSION") + VersionStamp.getVersion()));
    assertTrue(startup, startup.contains("INFO: " + MessageFormat.format(AgentResource.getString("DISPLAY_MSG"),
                                                                        "/dev/sdb", AgentResource.getString("ACTIVATING"))));

    SYMbolClient client = new SYMbolClient();
    DiscoveryResponse response = new DiscoveryResponse();
    client.call(1, new XDRvoid(), response);
    client.close();
    assertEquals(2, response.getControllers().length);

    // Closing the child's standard input ends the host's read loop, which then shuts the launcher
    // down and exits with 0.
    m_Service.getOutputStream().close();
    assertTrue(m_Service.waitFor(20, TimeUnit.SECONDS));
    assertEquals(0, m_Service.exitValue());
    // Once the service has stopped nothing listens on port 2463, so the connection attempt must
    // throw.
    assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), 2463));
  }

  @Test(timeout = 60000)
  public void anErrorThatEndsTheServiceReachesTheEventLog() throws Exception {
    // A temporary folder holding only the event-log library lets events be written while loading
    // the device library fails.
    Path library = Files.createTempDirectory("native");

    // Registered before the file, so on exit the file is deleted first and the folder is then
    // empty and can be deleted too.
    library.toFile().deleteOnExit();
    Files.copy(Paths.get("target/native/libSMEventLog.so"), library.resolve("libSMEventLog.so"));
    library.resolve("libSMEventLog.so").toFile().deleteOnExit();

    // the event log's library without the device's
    m_Service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                   "-Djava.library.path=" + library, "-cp", "target/classes", "stubs.ServiceHost").start();
    // readAllBytes returns only when the child closes standard error, normally as it ends, so the
    // assert sees all of its events.
    String events = new String(m_Service.getErrorStream().readAllBytes());

    assertTrue(events, events.contains("ERR: java.lang.UnsatisfiedLinkError"));
  }
}
