/*
 * The reject_stat of a denied RPC reply as an XDR enum, defaulting to RPC_MISMATCH.
 */
package zaltevo.versioned.jrpc;

public class RPCRejectedStatus extends XDRenum {

  /*
   *  enum reject_stat { RPC_MISMATCH = 0, AUTH_ERROR = 1 };
  */

  /*
   *  Constructors 
  */
  public RPCRejectedStatus() {
    super(RPC_MISMATCH);
  }

  public RPCRejectedStatus(int value) {
    super(value);
  }
}
