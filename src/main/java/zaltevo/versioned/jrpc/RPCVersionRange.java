/*
 * A pair of version numbers, low and high, read and written in XDR as two ints in that order. The
 * values are taken as stored, with no check that low is at most high.
 */
package zaltevo.versioned.jrpc;

public class RPCVersionRange implements XDRType, RPCMsgConstants {

  /*
   *  struct RPCVersionRange {
   *    u_int low;
   *    u_int high;
   *  };
  */

  private int low  = 0;
  private int high = 0;

  /*
   *  Constructors 
  */
  public RPCVersionRange() {}

  public RPCVersionRange(int low, int high) {
    this.low = low;
    this.high = high;
  }

  /*
   *  Get Methods 
  */
  public int getHigh() {
    return high;
  }

  public int getLow() {
    return low;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    low = xdrs.xdrDecodeInt();
    high = xdrs.xdrDecodeInt();
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    xdrs.xdrEncodeInt(low);
    xdrs.xdrEncodeInt(high);
  }
}
