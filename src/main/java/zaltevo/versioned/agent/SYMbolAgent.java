/*
 * Serves one TCP connection from a SYMbol client on its own thread. run() reads each record-marked
 * call, answers it and writes the reply as a single last fragment, until the stream ends or fails;
 * it then closes any bound controller and the socket. answer() keeps one piece of state,
 * m_BoundController. While that is null, the agent answers discovery from the AgentServer, and
 * procedure 2 binds to the first UTM LUN of the named controller. Once it is set, every later call
 * goes whole to that controller. Calls it cannot serve get a SYSTEM_ERR reply.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCAcceptedStatus;
import zaltevo.versioned.jrpc.RPCCallMsg;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.RPCMsgBody;
import zaltevo.versioned.jrpc.RPCMsgConstants;
import zaltevo.versioned.jrpc.RPCMsgType;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.ProcedureTimeout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Serves one SYMbol client connected on TCP: reads its ONC RPC calls (with record marking)
 * until it closes, and answers each.  Before a bind the agent answers discovery itself; after
 * a bind every call goes whole to the bound controller through its UTM LUN.
 */
public class SYMbolAgent implements Runnable, RPCMsgConstants {
  private final static int DISCOVERY_PROC = 1;
  private final static int BIND_PROC      = 2;
  /**
   * In a record-marking header the top bit flags the last fragment and the low 31 bits give the
   * fragment length.
   */
  private final static int LAST_FRAGMENT  = 0x80000000;
  // a call goes to the controller with a two-byte length (UTMDevice.WRITE_LENGTH_OFFSET)
  private final static int MAX_RECORD     = 0xFFFF;

  private Socket           m_Socket;
  private AgentServer      m_Server;
  private ProcedureTimeout m_ProcedureTimeout;
  /**
   * Set by a successful bind and never reset, so the connection stays with that controller until
   * it closes.
   */
  private RPCClientUTM     m_BoundController = null;

  public SYMbolAgent(Socket socket, AgentServer server, ProcedureTimeout procedureTimeout) {
    m_Socket           = socket;
    m_Server           = server;
    m_ProcedureTimeout = procedureTimeout;
  }

  /**
   * An accepted reply to the call <i>xid</i>, without results.
   */
  public static XDRMessageIOV buildReplyMsg(int xid, int acceptedStatus) throws RPCError {
    XDRMessageIOV   reply = new XDRMessageIOV();
    XDROutputStream xdrs  = new XDROutputStream(reply);
    RPCMsgBody      body  = new RPCMsgBody();

    body.setMsgType(new RPCMsgType(REPLY));
    // Only the accepted status is set here; the reply status and verifier keep the defaults of the
    // reply message.
    body.getReplyMsg().getAcceptedReply().setStatus(new RPCAcceptedStatus(acceptedStatus));

    xdrs.xdrEncodeInt(xid);
    body.xdrEncode(xdrs);
    return reply;
  }

  public void run() {
    try {
      DataInputStream  in  = new DataInputStream(new BufferedInputStream(m_Socket.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(m_Socket.getOutputStream()));

      while (true) {
        // Each reply goes out as one fragment with the last bit set; for example, a 28-byte reply
        // gets the header 0x8000001C.
        byte[] reply = answer(readRecord(in)).getBytes();

        out.writeInt(LAST_FRAGMENT | reply.length);
        out.write(reply);
        out.flush();
      }
    } catch (EOFException e) {
      Trace.println(Trace.AGENT, "SYMbolAgent: client closed the connection");
    } catch (Exception e) {
      Trace.printStackTrace(Trace.AGENT, e);
    } finally {
      // This runs on every exit path, so the UTM device is released even after an error.
      if (m_BoundController != null) {
        m_BoundController.close();
      }
      try {
        m_Socket.close();
      } catch (IOException e) { }
    }
  }

  /**
   * Reads the fragments of one record (RFC 5531 section 11).
   */
  private XDRMessageIOV readRecord(DataInputStream in) throws IOException {
    XDRMessageIOV record = new XDRMessageIOV();
    int           header;

    do {
      header = in.readInt();
      // Comparing against the room left, not a sum, keeps the check from overflowing. For example,
      // with 65000 bytes already read, a fragment over 535 bytes is refused before its array is
      // allocated.
      if ((header & ~LAST_FRAGMENT) > MAX_RECORD - record.getMessageSize()) {
        throw new IOException("SYMbolAgent: a record longer than " + MAX_RECORD + " bytes");
      }
      byte[] fragment = new byte[header & ~LAST_FRAGMENT];
      in.readFully(fragment);
      record.addFullBuffer(fragment);
    } while ((header & LAST_FRAGMENT) == 0);

    return record;
  }

  private XDRMessageIOV answer(XDRMessageIOV call) throws RPCError {
    XDRInputStream xdrs = new XDRInputStream(call);
    RPCMsgBody     body = new RPCMsgBody();
    // Stays 0 if decoding fails before the xid is read, so that error reply carries xid 0.
    int            xid  = 0;

    try {
      xid = xdrs.xdrDecodeInt();
      body.xdrDecode(xdrs);
      RPCCallMsg callMsg = body.getCallMsg();

      Trace.println(Trace.AGENT, "SYMbolAgent: call " + xid + ", procedure " + callMsg.getProc());

      if (m_BoundController != null) {
        // The whole undecoded call, header included, goes to the controller, and its reply is
        // returned as is. The timeout is looked up for this procedure number.
        return m_BoundController.transact(call, m_ProcedureTimeout.getProcTimeout(callMsg.getProc()));
      }

      if (callMsg.getProc() == DISCOVERY_PROC) {
        XDRMessageIOV reply = buildReplyMsg(xid, SUCCESS);
        m_Server.getDiscoveryResponse().xdrEncode(new XDROutputStream(reply));
        return reply;
      }

      if (callMsg.getProc() == BIND_PROC) {
        ControllerDescriptor controller = new ControllerDescriptor();
        // The controller descriptor is the bind's argument and follows the call header in the same
        // stream.
        controller.xdrDecode(xdrs);

        UTMDeviceDescriptor[] devices = m_Server.getUTMDeviceDescriptors(controller);
        // Only the first LUN found is used; with none, the agent stays unbound and the reply
        // carries false.
        if (devices.length > 0) {
          m_BoundController = new RPCClientUTM(devices[0], callMsg.getProg(), callMsg.getVers());
        }

        XDRMessageIOV reply = buildReplyMsg(xid, SUCCESS);
        new XDROutputStream(reply).xdrEncodeBoolean(devices.length > 0);
        return reply;
      }

      // Any other procedure before a bind falls through to the SYSTEM_ERR reply below.
      Trace.println(Trace.AGENT, "SYMbolAgent: procedure " + callMsg.getProc() + " before a bind");
    } catch (RPCError e) {
      Trace.printStackTrace(Trace.AGENT, e);
    } catch (IOException e) {
      Trace.printStackTrace(Trace.AGENT, e);
    }
    // Reached for an unserved procedure and for any decode or encode failure above.
    return buildReplyMsg(xid, SYSTEM_ERR);
  }
}
