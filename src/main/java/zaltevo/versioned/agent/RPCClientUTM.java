/*
 * Carries an RPCClientGeneric's calls over a UTMDevice opened on one UTM LUN. transact passes each
 * whole message to the device with the caller's timeout, and close releases the device.
 */
package zaltevo.versioned.agent;

import zaltevo.versioned.jrpc.RPCClientGeneric;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;

/**
 * An RPC client whose calls go to a controller through its UTM LUN.
 */
public class RPCClientUTM extends RPCClientGeneric {
  private UTMDevice m_UTMDevice;

  public RPCClientUTM(UTMDeviceDescriptor device, int prog, int version) throws IOException {
    super(prog, version);
    m_UTMDevice = new UTMDevice(device);
  }

  public XDRMessageIOV transact(XDRMessageIOV msg, int timeout) throws RPCError, IOException {
    return m_UTMDevice.doUTMTransaction(msg, timeout);
  }

  public void close() {
    m_UTMDevice.close();
  }
}
