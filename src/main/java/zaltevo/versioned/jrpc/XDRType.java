package zaltevo.versioned.jrpc;

/*
 *  A type that is written and read in XDR (RFC 4506).
*/
public interface XDRType {
  public void xdrEncode(XDROutputStream xdrs) throws RPCError;

  /**
   * Must read fields in the same order that xdrEncode writes them.
   */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError;
}
