/*
 * Builds ONC RPC calls for one program and version and checks their replies, leaving transport to
 * a subclass's transact. call() takes a fresh xid from a counter shared by all clients. It encodes
 * the xid, call body and arguments and sends them with the current timeout. The reply is decoded
 * into the caller's result only after its xid, message type and accept status all check out;
 * otherwise an RPCError names the reason.
 */
package zaltevo.versioned.jrpc;

import java.io.IOException;

/**
 * The client side of ONC RPC (RFC 5531): builds the calls of one program and version and
 * checks their replies.  A subclass carries the messages.
 */
public abstract class RPCClientGeneric implements RPCMsgConstants {
  /**
   * In seconds; call() uses it until setTimeout changes it.
   */
  private final static int DEFAULT_TIMEOUT = 25;
  private final static String[] ACCEPTED_STATUS_NAMES =
    { "SUCCESS", "PROG_UNAVAIL", "PROG_MISMATCH", "PROC_UNAVAIL", "GARBAGE_ARGS", "SYSTEM_ERR" };

  /**
   * Seeded from the low 32 bits of the clock in milliseconds and shared by every client in the
   * process; it wraps to negative past Integer.MAX_VALUE.
   */
  private static int m_LastXid = (int)System.currentTimeMillis();

  private int m_Prog;
  private int m_Version;
  private int m_Timeout = DEFAULT_TIMEOUT;

  public RPCClientGeneric(int prog, int version) {
    m_Prog = prog;
    m_Version = version;
  }

  /**
   * Synchronized on the class, because clients on different threads share the counter; this keeps
   * two calls from getting the same xid.
   */
  protected synchronized static int getNextXid() {
    m_LastXid++;
    return m_LastXid;
  }

  /**
   * A call message: the xid, the call body, then the arguments.
   */
  protected XDRMessageIOV buildRequestMsg(int proc, int xid, XDRType args) throws RPCError {
    XDRMessageIOV   msg  = new XDRMessageIOV();
    XDROutputStream xdrs = new XDROutputStream(msg);
    RPCMsgBody      body = new RPCMsgBody();

    body.setMsgType(new RPCMsgType(CALL));
    body.setCallMsg(new RPCCallMsg(m_Prog, m_Version, proc));

    xdrs.xdrEncodeInt(xid);
    body.xdrEncode(xdrs);
    args.xdrEncode(xdrs);
    return msg;
  }

  /**
   * Reads the reply to the call <i>xid</i> into <i>result</i>; a reply that is not the
   * accepted, successful answer to that call is an RPCError that says why.
   */
  protected void processReplyMsg(XDRMessageIOV reply, int xid, XDRType result) throws RPCError {
    XDRInputStream xdrs = new XDRInputStream(reply);
    RPCMsgBody     body = new RPCMsgBody();

    // The xid is checked before the body is decoded, so a reply to another call is refused without
    // reading further.
    int replyXid = xdrs.xdrDecodeInt();
    if (replyXid != xid) {
      throw new RPCError("RPC reply xid " + replyXid + " does not match call xid " + xid);
    }

    body.xdrDecode(xdrs);
    if (body.getMsgType().getValue() != REPLY) {
      throw new RPCError("RPC message type " + body.getMsgType().getValue() + " is not a reply");
    }

    RPCReplyMsg replyMsg = body.getReplyMsg();
    // A denied reply throws with its reject status; RPC_MISMATCH also reports the version range
    // carried in the reply.
    if (replyMsg.getReplyStatus() == MSG_DENIED) {
      RPCRejectedReply rejected = replyMsg.getRejectedReply();

      switch (rejected.getStatus().getValue()) {
        case RPC_MISMATCH:
          throw new RPCError("RPC call denied: RPC_MISMATCH, versions " +
                             rejected.getVersions().getLow() + " to " + rejected.getVersions().getHigh());
        case AUTH_ERROR:
          throw new RPCError("RPC call denied: AUTH_ERROR, status " + rejected.getAuthStatus().getValue());
        default:
          throw new RPCError("RPC call denied, status " + rejected.getStatus().getValue());
      }
    }
    // Catches a reply status that is neither accepted nor denied, for which nothing past the
    // status was read.
    if (replyMsg.getReplyStatus() != MSG_ACCEPTED) {
      throw new RPCError("RPC reply status " + replyMsg.getReplyStatus());
    }

    RPCAcceptedReplyBody accepted = replyMsg.getAcceptedReply();
    int status = accepted.getStatus().getValue();

    // PROG_MISMATCH is handled apart because it carries the supported version range.
    if (status == PROG_MISMATCH) {
      throw new RPCError("RPC call not accepted: PROG_MISMATCH, versions " +
                         accepted.getVersions().getLow() + " to " + accepted.getVersions().getHigh());
    }
    if (status != SUCCESS) {
      // Statuses 1 to 5 are named from the table; for example, 3 gives PROC_UNAVAIL, while an
      // unknown value such as 9 prints as "status 9".
      throw new RPCError("RPC call not accepted: " + (status > 0 && status < ACCEPTED_STATUS_NAMES.length ?
                                                      ACCEPTED_STATUS_NAMES[status] : "status " + status));
    }
    // Results are decoded only after every check passes and are read straight after the accepted
    // body.
    result.xdrDecode(xdrs);
  }

  /**
   * Sends the call and returns the reply, waiting at most <i>timeout</i> seconds.
   */
  public abstract XDRMessageIOV transact(XDRMessageIOV msg, int timeout) throws RPCError, IOException;

  public void setTimeout(int seconds) throws IOException {
    // Takes effect from the next call; a call already waiting keeps its timeout.
    m_Timeout = seconds;
  }

  public abstract void close() throws IOException;

  public void call(int proc, XDRType args, XDRType result) throws RPCError, IOException {
    // The xid is taken once, so the same value goes into the call and into the reply check.
    int           xid   = getNextXid();
    XDRMessageIOV reply = transact(buildRequestMsg(proc, xid, args), m_Timeout);

    processReplyMsg(reply, xid, result);
  }
}
