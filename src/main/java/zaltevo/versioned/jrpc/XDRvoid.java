/*
 * XDR void: writes and reads no bytes, for calls or replies that carry nothing.
 */
package zaltevo.versioned.jrpc;

public class XDRvoid implements XDRType {

  /*
   *  typedef void XDRvoid;
  */

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {}

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {}
}
