/*
 * Wraps the variable-length opaque token that names one controller and moves it in and out of XDR
 * as a single opaque field. The token starts as an empty array, so encoding a default instance
 * writes a zero-length opaque.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

public class ControllerRef implements XDRType {

  /*
   *  struct ControllerRef { opaque refToken<>; };  the token that names one controller
  */

  private byte[] refToken = new byte[0];

  /*
   *  Constructors 
  */
  public ControllerRef() {}

  public ControllerRef(byte[] refToken) {
    this.refToken = refToken;
  }

  /*
   *  Get Methods 
  */
  public byte[] getRefToken() {
    return refToken;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // Replaces the array rather than filling it, so a byte array taken earlier from getRefToken
    // keeps its old bytes.
    refToken = xdrs.xdrDecodeOpaque();
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    xdrs.xdrEncodeOpaque(refToken);
  }
}
