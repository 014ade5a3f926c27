/*
 * Listens on UDP port 2463 and answers each ONC RPC call to the SYMbol discovery procedure with a
 * reply that reuses bytes encoded once, at construction. The constructor encodes the
 * DiscoveryResponse, binds the socket, then starts a thread on run(). That loop never ends: it
 * decodes the xid and call body of each datagram and answers only a CALL to the discovery
 * procedure. Any other datagram gets no reply, and any failure is traced before the loop goes on.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.RPCMsgBody;
import zaltevo.versioned.jrpc.RPCMsgConstants;
import zaltevo.versioned.jrpc.UDPChannel;
import zaltevo.versioned.jrpc.UDPMessageBundle;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.symbol.DiscoveryResponse;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Answers the SYMbol discovery calls that come on UDP port 2463 with "an agent is here":
 * a DiscoveryResponse from the agent, with this host's address.  The client then asks the
 * agent for the controllers over TCP.
 */
public class DiscoveryServer implements Runnable, RPCMsgConstants {
  private final static int SYMBOL_PROG    = 1398361410;
  private final static int SYMBOL_PORT    = 2463;
  private final static int DISCOVERY_PROC = 1;

  private UDPChannel m_Channel;
  private byte[]     m_Response;

  public DiscoveryServer() throws IOException, RPCError {
    DiscoveryResponse response = new DiscoveryResponse();
    XDRMessageIOV     encoded  = new XDRMessageIOV();

    response.setResponseFromAgent(true);
    response.setAgentId(InetAddress.getLocalHost().getAddress());
    response.xdrEncode(new XDROutputStream(encoded));
    // The response holds only the agent flag and this host's address, so encoding it once serves
    // every reply.
    m_Response = encoded.getBytes();

    // Binding the fixed port throws if the port cannot be bound, so construction fails before any
    // thread starts.
    m_Channel = new UDPChannel(new DatagramSocket(SYMBOL_PORT));
    // The thread starts last, so run() sees m_Channel and m_Response already set.
    new Thread(this, "DiscoveryServer").start();
  }

  public void run() {
    while (true) {
      try {
        UDPMessageBundle request = m_Channel.receiveMsg();
        XDRInputStream   xdrs    = new XDRInputStream(request.getMsg());
        RPCMsgBody       body    = new RPCMsgBody();

        // The xid comes ahead of the call body and is echoed in the reply so that the caller can
        // match it to its call.
        int xid = xdrs.xdrDecodeInt();
        body.xdrDecode(xdrs);

        if (body.getMsgType().getValue() == CALL && body.getCallMsg().getProg() == SYMBOL_PROG &&
            body.getCallMsg().getProc() == DISCOVERY_PROC) {
          Trace.println(Trace.AGENT, "DiscoveryServer: discovery call from " + request.getAddress());

          XDRMessageIOV reply = SYMbolAgent.buildReplyMsg(xid, SUCCESS);
          // The reply is the accepted header followed by the stored response bytes, appended
          // unchanged.
          reply.addFullBuffer(m_Response);
          m_Channel.sendMsg(new UDPMessageBundle(reply, request.getAddress(), request.getPort()));
        }
      } catch (Exception e) {
        Trace.printStackTrace(Trace.AGENT, e);
      }
    }
  }
}
