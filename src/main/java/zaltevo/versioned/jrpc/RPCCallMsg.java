/*
 * Holds the call header of an ONC RPC message and reads and writes it in XDR in the field order of
 * the struct above. A call built with the three-int constructor carries RPC version 2 and empty
 * AUTH_NONE credentials and verifier. Decoding takes every field as it comes from the stream.
 */
package zaltevo.versioned.jrpc;

public class RPCCallMsg implements XDRType, RPCMsgConstants {

  /*
   *  struct RPCCallMsg {
   *    u_int rpcvers;       (2)
   *    u_int prog;
   *    u_int vers;
   *    u_int proc;
   *    opaque_auth cred;
   *    opaque_auth verf;
   *  };
   *  struct opaque_auth {
   *    auth_flavor flavor;
   *    opaque body<400>;
   *  };
  */

  private int rpcvers = RPC_VERSION;
  private int prog = 0;
  private int vers = 0;
  private int proc = 0;

  private int credFlavor = AUTH_NONE;
  /**
   * An empty body encodes as a zero length with no padding, so each empty credential takes eight
   * bytes with its flavor.
   */
  private byte[] credBody = new byte[0];
  private int verfFlavor = AUTH_NONE;
  private byte[] verfBody = new byte[0];

  /*
   *  Constructors 
  */
  public RPCCallMsg() {}

  public RPCCallMsg(int prog, int vers, int proc) {
    this.prog = prog;
    this.vers = vers;
    this.proc = proc;
  }

  /*
   *  Get Methods 
  */
  public int getProc() {
    return proc;
  }

  public int getProg() {
    return prog;
  }

  public int getVers() {
    return vers;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // Fields must be read in exactly the order xdrEncode writes them; otherwise every later field
    // shifts.
    rpcvers = xdrs.xdrDecodeInt();
    prog = xdrs.xdrDecodeInt();
    vers = xdrs.xdrDecodeInt();
    proc = xdrs.xdrDecodeInt();
    credFlavor = xdrs.xdrDecodeInt();
    credBody = xdrs.xdrDecodeOpaque();
    verfFlavor = xdrs.xdrDecodeInt();
    verfBody = xdrs.xdrDecodeOpaque();
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    xdrs.xdrEncodeInt(rpcvers);
    xdrs.xdrEncodeInt(prog);
    xdrs.xdrEncodeInt(vers);
    xdrs.xdrEncodeInt(proc);
    xdrs.xdrEncodeInt(credFlavor);
    xdrs.xdrEncodeOpaque(credBody);
    xdrs.xdrEncodeInt(verfFlavor);
    xdrs.xdrEncodeOpaque(verfBody);
  }
}
