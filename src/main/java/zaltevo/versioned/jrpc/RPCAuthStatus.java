package zaltevo.versioned.jrpc;

public class RPCAuthStatus extends XDRenum {

  /*
   *  enum auth_stat { AUTH_OK = 0, AUTH_BADCRED = 1, AUTH_REJECTEDCRED = 2, ... };
  */

  /*
   *  Constructors 
  */
  public RPCAuthStatus() {
    super(0); // AUTH_OK
  }

  /**
   * A decoded value is kept even when the enum does not name it.
   */
  public RPCAuthStatus(int value) {
    super(value);
  }
}
