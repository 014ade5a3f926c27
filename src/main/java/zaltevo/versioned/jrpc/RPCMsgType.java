package zaltevo.versioned.jrpc;

public class RPCMsgType extends XDRenum {

  /*
   *  enum msg_type { CALL = 0, REPLY = 1 };
  */

  /*
   *  Constructors 
  */
  public RPCMsgType() {
    // A new message type is CALL until it is decoded or set.
    super(CALL);
  }

  public RPCMsgType(int value) {
    super(value);
  }
}
