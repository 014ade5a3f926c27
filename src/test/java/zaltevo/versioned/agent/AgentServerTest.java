/*
 * Starts the agent server as a child process and talks to it as a client would: SYMbol calls over
 * TCP port 2463, a UDP broadcast discovery, a raw over-long record, and startups with bad devices
 * or trace options. Each test starts its own agent through Programs.start, adding config lines to
 * the defaults, and @After destroys it. The byte constants are the array name and controller
 * tokens the assertions expect the default config to produce.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import zaltevo.versioned.jrpc.RPCBroadcastReplyHandler;
import zaltevo.versioned.jrpc.RPCClientBroadcast;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;
import zaltevo.versioned.jrpc.XDRvoid;
import zaltevo.versioned.symbol.AccessibleController;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.ControllerRef;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.SAIdentifier;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/** The agent, started as the README starts it, on the device stand-in. */
public class AgentServerTest {
  private static final String MAIN = "zaltevo.versioned.agent.AgentServer";

  private static final byte[] ARRAY_WWN    = bytes("600a0b80001d2a7f000000004f1c2b10");
  private static final byte[] CONTROLLER_A = bytes("0a0b80001d2a7f0000000000000000000000a001");
  private static final byte[] CONTROLLER_B = bytes("0a0b80001d2a7f0000000000000000000000b002");

  private Process        m_Agent;
  private BufferedReader m_Output;

  private static byte[] bytes(String hex) {
    // Prefixing 01 stops BigInteger from dropping leading zero bytes or adding a sign byte; the
    // copy then skips that first byte. For example "00ff" gives 0x0100ff, whose toByteArray is
    // {01, 00, ff}, so the result is {00, ff}.
    byte[] signed = new BigInteger("01" + hex, 16).toByteArray();
    byte[] bytes  = new byte[hex.length() / 2];

    System.arraycopy(signed, 1, bytes, 0, bytes.length);
    return bytes;
  }

  /** Starts the agent and reads its standard output until it runs; returns what it read. */
  private String startAgent(String configLines, String... args) throws Exception {
    m_Agent = Programs.start(configLines, MAIN, args);
    m_Output = new BufferedReader(new InputStreamReader(m_Agent.getInputStream()));
    // Reads standard output, not standard error, up to the RUNNING line; the device lines before
    // it are what the tests check.
    return Programs.readUntil(m_Output, AgentResource.getString("RUNNING"));
  }

  @After
  public void stopAgent() throws Exception {
    Programs.stop(m_Agent);
  }

  private static void assertController(byte[] refToken, AccessibleController controller) {
    assertArrayEquals(refToken, controller.getThisController().getRefToken());
    assertArrayEquals(ARRAY_WWN, controller.getSaId().getWorldWideName());
  }

  /** The XDR bool that a bind answers. */
  private static class Bool implements XDRType {
    boolean m_Value;

    public void xdrEncode(XDROutputStream xdrs) {
      xdrs.xdrEncodeBoolean(m_Value);
    }

    public void xdrDecode(XDRInputStream xdrs) throws RPCError {
      m_Value = xdrs.xdrDecodeBoolean();
    }
  }

  /**
   * Procedure 2 binds the connection to the controller named by the token within this test's
   * array; the boolean answer says whether the agent accepted it.
   */
  private static boolean bind(SYMbolClient client, byte[] refToken) throws Exception {
    Bool bound = new Bool();

    client.call(2, new ControllerDescriptor(new ControllerRef(refToken), new SAIdentifier(ARRAY_WWN)), bound);
    return bound.m_Value;
  }

  @Test(timeout = 60000)
  public void discoveryOverTCPListsTheControllerOfEachUTMLun() throws Exception {
    String startup = startAgent("");
    assertTrue(startup, startup.contains("/dev/sdb: " + AgentResource.getString("ACTIVATING")));
    assertTrue(startup, startup.contains("/dev/sdd: " + AgentResource.getString("SKIPPING")));

    SYMbolClient client = new SYMbolClient();
    DiscoveryResponse response = new DiscoveryResponse();

    client.call(1, new XDRvoid(), response);
    client.close();
    // Before any bind the agent itself answers, so the flag is true and the controllers come A
    // first, then B.
    assertTrue(response.getResponseFromAgent());
    assertEquals(2, response.getControllers().length);
    assertController(CONTROLLER_A, response.getControllers()[0]);
    assertController(CONTROLLER_B, response.getControllers()[1]);
  }

  @Test(timeout = 60000)
  public void answerLongerThanOneUTMBlockComesWhole() throws Exception {
    // 500 repetitions of "a1" give a 500-byte token, so a discovery answer holding it is well over
    // one 512-byte block and must be read across several blocks.
    String longToken = "a1".repeat(500);
    startAgent("controller.A=" + longToken);
    SYMbolClient client = new SYMbolClient();
    DiscoveryResponse response = new DiscoveryResponse();

    // Binding with the long token sends the next discovery through controller A, which lists
    // itself, with that token, first.
    assertTrue(bind(client, bytes(longToken)));
    client.call(1, new XDRvoid(), response);
    client.close();
    assertController(bytes(longToken), response.getControllers()[0]);
    assertController(CONTROLLER_B, response.getControllers()[1]);
  }

  @Test(timeout = 60000)
  public void afterABindCallsGoToThatControllerThroughItsUTMLun() throws Exception {
    startAgent("");
    SYMbolClient client = new SYMbolClient();
    DiscoveryResponse response = new DiscoveryResponse();

    assertTrue(bind(client, CONTROLLER_B));
    client.call(1, new XDRvoid(), response);
    // After the bind the controller answers instead of the agent, so the flag is false and the
    // bound controller B is listed before A.
    assertFalse(response.getResponseFromAgent());
    assertController(CONTROLLER_B, response.getControllers()[0]);
    assertController(CONTROLLER_A, response.getControllers()[1]);

    // the controller's own answer to a procedure that it doesn't serve
    String error = assertThrows(RPCError.class, () -> client.call(3, new XDRvoid(), new XDRvoid())).getMessage();
    assertTrue(error, error.contains("PROC_UNAVAIL"));
    client.close();
  }

  @Test(timeout = 60000)
  public void beforeABindOnlyDiscoveryAndBindAreAnswered() throws Exception {
    startAgent("");
    SYMbolClient client = new SYMbolClient();

    // A token that names no controller is refused and leaves the connection unbound, so procedure
    // 3 gets SYSTEM_ERR rather than the controller's PROC_UNAVAIL.
    assertFalse(bind(client, new byte[] { 1, 2, 3, 4 }));
    String error = assertThrows(RPCError.class, () -> client.call(3, new XDRvoid(), new XDRvoid())).getMessage();
    assertTrue(error, error.contains("SYSTEM_ERR"));
    client.close();
  }

  @Test(timeout = 60000)
  public void aRecordLongerThanAUTMCallClosesTheConnection() throws Exception {
    startAgent("");
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), 2463);

    socket.setSoTimeout(10000);
    // The record mark sets the last-fragment bit with a length of 0x10000, 65536 bytes; the agent
    // must close the connection, so the first read returns -1 within the 10-second timeout.
    new DataOutputStream(socket.getOutputStream()).writeInt(0x80000000 | 0x10000);
    assertEquals(-1, socket.getInputStream().read());
    socket.close();
  }

  @Test(timeout = 60000)
  public void discoveryOverUDPSaysAnAgentIsHere() throws Exception {
    startAgent("");
    final Vector replies = new Vector();
    // Asks for SYMbol program version 1 discovery on port 2463, sent to the loopback address only.
    RPCClientBroadcast client = new RPCClientBroadcast(SYMbolClient.SYMBOL_PROG, 1, 2463);

    client.setAddress(InetAddress.getLoopbackAddress());
    client.setTimeout(2);
    client.broadcast(1, new XDRvoid(), new DiscoveryResponse(), new RPCBroadcastReplyHandler() {
      public void processReply(InetAddress from, XDRType result) {
        replies.addElement(Boolean.valueOf(((DiscoveryResponse)result).getResponseFromAgent()));
        replies.addElement(((DiscoveryResponse)result).getAgentId());
      }
    });
    client.close();

    // Each reply adds two entries, the agent flag and the agent id, so a size of 2 means exactly
    // one reply.
    assertEquals(2, replies.size());
    assertEquals(Boolean.TRUE, replies.elementAt(0));
    // The agent id is expected to be the local host's address bytes.
    assertArrayEquals(InetAddress.getLocalHost().getAddress(), (byte[])replies.elementAt(1));
  }

  @Test(timeout = 60000)
  public void withoutAUTMLunExitsMinus2() throws Exception {
    // The config leaves only devices that do not reach the UTM LUN, so the agent finds no
    // controller to serve.
    Process agent = Programs.start("devices=/dev/sda /dev/sdd", MAIN);
    // Reading standard error to its end before waitFor keeps a full pipe from blocking the child.
    String errors = new String(agent.getErrorStream().readAllBytes());

    // waitFor reports the low 8 bits of the exit value, so exit(-2) shows as 254.
    assertEquals(-2 & 0xff, agent.waitFor());
    assertTrue(errors, errors.contains(AgentResource.getString("NO_CONTROLLERS_FOUND")));
  }

  @Test(timeout = 60000)
  public void traceWithAClassNamePrintsOnlyThatClassesLines() throws Exception {
    // With -d and a class name only lines from that class are traced, so UTMDevice lines must be
    // absent.
    String startup = startAgent("", "-d", "AgentServer");

    assertTrue(startup, startup.contains("AgentServer: There are 2 UTM device(s)"));
    assertFalse(startup, startup.contains("UTMDevice"));
  }

  @Test(timeout = 60000)
  public void aClassNameWithoutTraceTracesNothingAndWarns() throws Exception {
    // Without -d the class name enables nothing; the warning goes to standard error, and readUntil
    // fails the test if it never arrives.
    String startup = startAgent("", "AgentServer");

    assertFalse(startup, startup.contains("AgentServer: There are"));
    Programs.readUntil(new BufferedReader(new InputStreamReader(m_Agent.getErrorStream())),
                       AgentResource.getString("WARNING_TRACE_NOT_ENABLED"));
  }
}
