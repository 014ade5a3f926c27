package zaltevo.versioned.symbol;

/**
 * The time to wait for a controller's answer to a SYMbol procedure.
 */
public class ProcedureTimeout {
  private final static int DEFAULT_TIMEOUT = 120;

  /**
   * Seconds to wait for a controller's answer to the procedure <i>proc</i>.
   */
  public int getProcTimeout(int proc) {
    // Every procedure gets the same 120 seconds; proc is ignored.
    return DEFAULT_TIMEOUT;
  }
}
