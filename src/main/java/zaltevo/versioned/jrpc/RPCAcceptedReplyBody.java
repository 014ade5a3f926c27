/*
 * Encodes and decodes the XDR union carried by an accepted RPC reply: the accepted status always
 * comes first, and a low/high version range follows only when the status is PROG_MISMATCH, while
 * every other status carries nothing more. The copy constructor shares the other body's status and
 * range objects instead of copying them.
 */
package zaltevo.versioned.jrpc;

public class RPCAcceptedReplyBody implements XDRType, RPCMsgConstants {

  /*
   *  typedef struct RPCAcceptedReplyBody RPCAcceptedReplyBody;
   *  union RPCAcceptedReplyBody switch (RPCAcceptedStatus status) {
   *    case PROG_MISMATCH:
   *      struct {
   *        u_int low;
   *        u_int high;
   *      }
   *      ;
   *  };
  */
  
  private RPCAcceptedStatus status = new RPCAcceptedStatus();

  private RPCVersionRange versions = new RPCVersionRange();
  
  /*
   *  Constructors 
  */
  public RPCAcceptedReplyBody() {}
    
    
  public RPCAcceptedReplyBody(RPCAcceptedReplyBody body) {
    status = body.status;
    versions = body.versions;
  }
    
  /*
   *  Get Methods 
  */
  public RPCAcceptedStatus getStatus() {
    return status;
  }

  public RPCVersionRange getVersions() {
    return versions;
  }

  /*
   *  Set Methods 
  */
  public void setStatus(RPCAcceptedStatus status) {
    this.status = status;
  }

  public void setVersions(RPCVersionRange versions) {
    this.versions = versions;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // Decoding fills the existing objects, so for statuses other than PROG_MISMATCH versions keeps
    // whatever it held before.
    status.xdrDecode(xdrs);
  
    switch (status.getValue()) {
      case PROG_MISMATCH:
      versions.xdrDecode(xdrs);
        break;

      default:
        break;
    }
  }
  
  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    status.xdrEncode(xdrs);
  
    switch (status.getValue()) {
      case PROG_MISMATCH:
      versions.xdrEncode(xdrs);
        break;

      default:
        break;
    }
  }
}
