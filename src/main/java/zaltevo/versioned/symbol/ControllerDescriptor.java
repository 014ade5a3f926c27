/*
 * Names a controller together with the storage array it belongs to, as an XDR struct with the same
 * layout as the accessible-controller struct: controller reference, then array identifier. The
 * tests send it as the argument of SYMbol procedure 2, the bind.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

public class ControllerDescriptor implements XDRType {

  /*
   *  struct ControllerDescriptor {
   *    ControllerRef controllerRef;
   *    SAIdentifier  saId;
   *  };
   *  Names one controller of one storage array.
  */

  private ControllerRef controllerRef = new ControllerRef();

  private SAIdentifier saId = new SAIdentifier();

  /*
   *  Constructors 
  */
  public ControllerDescriptor() {}

  /**
   * Keeps the given objects as they are; a null one makes encoding fail with a
   * NullPointerException.
   */
  public ControllerDescriptor(ControllerRef controllerRef, SAIdentifier saId) {
    this.controllerRef = controllerRef;
    this.saId = saId;
  }

  /*
   *  Get Methods 
  */
  public ControllerRef getControllerRef() {
    return controllerRef;
  }

  public SAIdentifier getSaId() {
    return saId;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    // The token is read before the array name, the same order xdrEncode writes them.
    controllerRef.xdrDecode(xdrs);
    saId.xdrDecode(xdrs);
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    controllerRef.xdrEncode(xdrs);
    saId.xdrEncode(xdrs);
  }
}
