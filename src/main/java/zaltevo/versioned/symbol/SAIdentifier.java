package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

public class SAIdentifier implements XDRType {

  /*
   *  struct SAIdentifier { opaque worldWideName<>; };  the world wide name of a storage array
  */

  private byte[] worldWideName = new byte[0];

  /*
   *  Constructors 
  */
  public SAIdentifier() {}

  /**
   * The array is kept, not copied; the default is a zero-length name.
   */
  public SAIdentifier(byte[] worldWideName) {
    this.worldWideName = worldWideName;
  }

  /*
   *  Get Methods 
  */
  public byte[] getWorldWideName() {
    return worldWideName;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // Replaces the field with the decoded name rather than filling the old array.
    worldWideName = xdrs.xdrDecodeOpaque();
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    xdrs.xdrEncodeOpaque(worldWideName);
  }
}
