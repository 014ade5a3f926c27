/*
 * Carries the answer to the discovery procedure: whether an agent rather than a controller
 * answered, the agent's id bytes, and a counted list of accessible controllers. xdrDecode and
 * xdrEncode walk the fields in the same order, bool, opaque, then an int count followed by each
 * controller, so one reads what the other writes. The setters let a server build a reply before
 * encoding it.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

public class DiscoveryResponse implements XDRType {

  /*
   *  struct DiscoveryResponse {
   *    bool                 responseFromAgent;
   *    opaque               agentId<>;
   *    AccessibleController controllers<>;
   *  };
   *  The result of SYMbol procedure 1 (discovery): the controllers that answer, from a
   *  controller itself or from a host agent.
  */

  private boolean responseFromAgent = false;

  private byte[] agentId = new byte[0];

  /**
   * Starts empty, so encoding a default response writes a count of 0 and no controllers.
   */
  private AccessibleController[] controllers = new AccessibleController[0];

  /*
   *  Constructors 
  */
  public DiscoveryResponse() {}

  /*
   *  Get Methods 
  */
  public byte[] getAgentId() {
    return agentId;
  }

  public AccessibleController[] getControllers() {
    return controllers;
  }

  public boolean getResponseFromAgent() {
    return responseFromAgent;
  }

  /*
   *  Set Methods 
  */
  public void setAgentId(byte[] agentId) {
    this.agentId = agentId;
  }

  public void setControllers(AccessibleController[] controllers) {
    this.controllers = controllers;
  }

  public void setResponseFromAgent(boolean responseFromAgent) {
    this.responseFromAgent = responseFromAgent;
  }

  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs) throws RPCError {
    responseFromAgent = xdrs.xdrDecodeBoolean();
    agentId = xdrs.xdrDecodeOpaque();

    // The array length is the count read from the stream; a count of 0 gives an empty array, and a
    // negative count makes the allocation throw NegativeArraySizeException.
    controllers = new AccessibleController[xdrs.xdrDecodeInt()];
    for (int i = 0; i < controllers.length; i++) {
      // Each element needs a fresh object because a new array holds only nulls and xdrDecode needs
      // an instance to decode into.
      controllers[i] = new AccessibleController();
      controllers[i].xdrDecode(xdrs);
    }
  }

  public void xdrEncode(XDROutputStream xdrs) throws RPCError {
    xdrs.xdrEncodeBoolean(responseFromAgent);
    xdrs.xdrEncodeOpaque(agentId);

    // The count goes before the elements; for example two controllers encode as the int 2 followed
    // by two controller structs.
    xdrs.xdrEncodeInt(controllers.length);
    for (int i = 0; i < controllers.length; i++) {
      controllers[i].xdrEncode(xdrs);
    }
  }
}
