/*
 * Holds the reply header of an ONC RPC message and reads and writes it in XDR as the union above.
 * The reply status decides whether the verifier and accepted body follow or the rejected reply
 * does. Both branch objects exist from construction, so neither getter returns null, but only the
 * branch matching the status is read or written.
 */
package zaltevo.versioned.jrpc;

public class RPCReplyMsg implements XDRType, RPCMsgConstants {

  /*
   *  union RPCReplyMsg switch (reply_stat stat) {
   *    case MSG_ACCEPTED:
   *      struct {
   *        opaque_auth verf;
   *        RPCAcceptedReplyBody body;
   *      }
   *      ;
   *    case MSG_DENIED:
   *      RPCRejectedReply rejectedReply;
   *  };
  */

  private int replyStatus = MSG_ACCEPTED;

  /**
   * With no setter shown, an encoded reply carries an empty AUTH_NONE verifier unless a decode
   * replaced it.
   */
  private int verfFlavor = AUTH_NONE;
  private byte[] verfBody = new byte[0];

  private RPCAcceptedReplyBody acceptedReply = new RPCAcceptedReplyBody();

  private RPCRejectedReply rejectedReply = new RPCRejectedReply();

  /*
   *  Constructors 
  */
  public RPCReplyMsg() {}

  /*
   *  Get Methods 
  */
  public RPCAcceptedReplyBody getAcceptedReply() {
    return acceptedReply;
  }

  public RPCRejectedReply getRejectedReply() {
    return rejectedReply;
  }

  public int getReplyStatus() {
    return replyStatus;
  }

  /*
   *  Set Methods 
  */
  public void setReplyStatus(int replyStatus) {
    this.replyStatus = replyStatus;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // The status is read first because it picks which branch follows in the stream.
    replyStatus = xdrs.xdrDecodeInt();

    switch (replyStatus) {
      case MSG_ACCEPTED:
        verfFlavor = xdrs.xdrDecodeInt();
        verfBody = xdrs.xdrDecodeOpaque();
        acceptedReply.xdrDecode(xdrs);
        break;

      case MSG_DENIED:
        rejectedReply.xdrDecode(xdrs);
        break;

      // An unknown status reads nothing more and leaves both branches as they were;
      // RPCClientGeneric then refuses the reply by its status.
      default:
        break;
    }
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    xdrs.xdrEncodeInt(replyStatus);

    switch (replyStatus) {
      case MSG_ACCEPTED:
        xdrs.xdrEncodeInt(verfFlavor);
        xdrs.xdrEncodeOpaque(verfBody);
        acceptedReply.xdrEncode(xdrs);
        break;

      case MSG_DENIED:
        rejectedReply.xdrEncode(xdrs);
        break;

      // An unknown status writes only the status itself.
      default:
        break;
    }
  }
}
