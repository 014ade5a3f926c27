package zaltevo.versioned.jrpc;

/*
 *  An XDR enum (RFC 4506): an int whose values the subclass names.
*/
public abstract class XDRenum implements XDRType, RPCMsgConstants {

  private int value;

  /*
   *  Constructors 
  */
  protected XDRenum(int value) {
    this.value = value;
  }

  /*
   *  Get Methods 
  */
  public int getValue() {
    return value;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // Any int is accepted; a value no subclass names is kept as is.
    value = xdrs.xdrDecodeInt();
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    xdrs.xdrEncodeInt(value);
  }
}
