/*
 * Encodes and decodes the XDR union of a rejected RPC reply: the rejection status comes first,
 * then a low/high version range for RPC_MISMATCH or an authentication status for AUTH_ERROR, and
 * nothing for any other status. The copy constructor shares the other reply's objects instead of
 * copying them.
 */
package zaltevo.versioned.jrpc;

public class RPCRejectedReply implements XDRType, RPCMsgConstants {

  /*
   *  union RPCRejectedReply switch (RPCRejectedStatus status) {
   *  case RPC_MISMATCH:
   *    struct {
   *      u_int low;
   *      u_int high;
   *    }
   *    ;
   *  case AUTH_ERROR:
   *   RPCAuthStatus authError;
   *  };
  */

  private RPCRejectedStatus status = new RPCRejectedStatus();
  
  /**
   * Meaningful only when status is RPC_MISMATCH.
   */
  private RPCVersionRange versions = new RPCVersionRange();

  /**
   * Meaningful only when status is AUTH_ERROR.
   */
  private RPCAuthStatus authStatus = new RPCAuthStatus();
  
  /*
   *  Constructors 
  */
  public RPCRejectedReply() {}
  
  public RPCRejectedReply(RPCRejectedReply reply) 
  {
    status = reply.status;
    versions = reply.versions;
    authStatus = reply.authStatus;
  }
    
  
  /*
   *  Get Methods 
  */
  public RPCAuthStatus getAuthStatus() 
  {
    return authStatus;
  }

  public RPCRejectedStatus getStatus() 
  {
    return status;
  }

  public RPCVersionRange getVersions() 
  {
    return versions;
  }

  /*
   *  Set Methods 
  */
  public void setAuthStatus(RPCAuthStatus authStatus) 
  {
    this.authStatus = authStatus;
  }

  public void setStatus(RPCRejectedStatus status) 
  {
    this.status = status;
  }

  public void setVersions(RPCVersionRange versions) 
  {
    this.versions = versions;
  }
  
  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) 
    throws RPCError 
  {
    // The decoded status alone decides which member is read next; the other member is left as it
    // was, possibly from an earlier decode.
    status.xdrDecode(xdrs);
  
    switch (status.getValue()) 
    {
      case RPC_MISMATCH:
          versions.xdrDecode(xdrs);
          break;
      case AUTH_ERROR:
          authStatus.xdrDecode(xdrs);
          break;        
      default:
          break;
    }
  }
  
  public void xdrEncode(XDROutputStream xdrs) 
    throws RPCError 
  {
    // Only the member matching the current status is written, so the status has to be set before
    // encoding.
    status.xdrEncode(xdrs);
    
    switch (status.getValue()) 
    {
      case RPC_MISMATCH:
          versions.xdrEncode(xdrs);
          break;
      case AUTH_ERROR:
          authStatus.xdrEncode(xdrs);
          break;
      default:
          break;
    }
  }
}
