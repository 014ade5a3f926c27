package zaltevo.versioned.jrpc;

/*
 *  The constants of ONC RPC version 2 (RFC 5531).
*/
public interface RPCMsgConstants {
  /**
   * The groups reuse the same numbers, so a value has meaning only within its own field.
   */
  int RPC_VERSION   = 2;

  // msg_type
  int CALL          = 0;
  int REPLY         = 1;

  // reply_stat
  int MSG_ACCEPTED  = 0;
  int MSG_DENIED    = 1;

  // accept_stat
  int SUCCESS       = 0;
  int PROG_UNAVAIL  = 1;
  int PROG_MISMATCH = 2;
  int PROC_UNAVAIL  = 3;
  int GARBAGE_ARGS  = 4;
  int SYSTEM_ERR    = 5;

  // reject_stat
  int RPC_MISMATCH  = 0;
  int AUTH_ERROR    = 1;

  // auth_flavor
  int AUTH_NONE     = 0;
}
