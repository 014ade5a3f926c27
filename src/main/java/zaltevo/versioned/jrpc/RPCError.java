/*
 * Checked exception for RPC and XDR failures, carrying a message.
 */
package zaltevo.versioned.jrpc;

public class RPCError extends Exception {
  public RPCError(String message) {
    super(message);
  }
}
