package zaltevo.versioned.jrpc;

import java.net.InetAddress;

/**
 * Takes each reply that an RPCClientBroadcast receives.
 */
public interface RPCBroadcastReplyHandler {
  /**
   * from is the address that sent the reply.
   */
  public void processReply(InetAddress from, XDRType result);
}
