package zaltevo.versioned.jrpc;

public class RPCAcceptedStatus extends XDRenum {

  /*
   *  enum accept_stat { SUCCESS = 0, PROG_UNAVAIL = 1, PROG_MISMATCH = 2, PROC_UNAVAIL = 3, GARBAGE_ARGS = 4, SYSTEM_ERR = 5 };
  */

  /*
   *  Constructors 
  */
  public RPCAcceptedStatus() {
    // A new status is SUCCESS until it is decoded or set.
    super(SUCCESS);
  }

  public RPCAcceptedStatus(int value) {
    super(value);
  }
}
