/*
 * Holds one controller's reference token and the identifier of its storage array as one XDR
 * struct, and reads or writes them in a fixed order: the controller reference first, then the
 * array identifier. Both fields start as empty objects, so a default instance can be filled by
 * xdrDecode, which decodes into those existing objects.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

public class AccessibleController implements XDRType {

  /*
   *  struct AccessibleController {
   *    ControllerRef thisController;
   *    SAIdentifier  saId;
   *  };
   *  A controller that answers discovery, and its storage array.
  */

  private ControllerRef thisController = new ControllerRef();

  private SAIdentifier saId = new SAIdentifier();

  /*
   *  Constructors 
  */
  public AccessibleController() {}

  /**
   * Stores the given objects themselves; a null argument makes the later encode or decode fail
   * with a NullPointerException.
   */
  public AccessibleController(ControllerRef thisController, SAIdentifier saId) {
    this.thisController = thisController;
    this.saId = saId;
  }

  /*
   *  Get Methods 
  */
  public ControllerRef getThisController() {
    return thisController;
  }

  public SAIdentifier getSaId() {
    return saId;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // Decodes into the existing field objects, so an object returned earlier by a getter sees the
    // new values.
    thisController.xdrDecode(xdrs);
    saId.xdrDecode(xdrs);
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    thisController.xdrEncode(xdrs);
    saId.xdrEncode(xdrs);
  }
}
