package zaltevo.versioned.agent;

import zaltevo.versioned.symbol.ControllerRef;
import zaltevo.versioned.symbol.SAIdentifier;

/**
 * Ties one controller of one storage array to the UTM LUN through which it is reached.
 */
public class ControllerDeviceMap {
  private ControllerRef       m_ControllerRef;
  private SAIdentifier        m_SaId;
  private UTMDeviceDescriptor m_UTMDeviceDescriptor;

  /**
   * The fields are set only here and never change; null arguments are kept as given.
   */
  public ControllerDeviceMap(ControllerRef controllerRef, SAIdentifier saId, UTMDeviceDescriptor utmDevice) {
    m_ControllerRef       = controllerRef;
    m_SaId                = saId;
    m_UTMDeviceDescriptor = utmDevice;
  }

  public ControllerRef getControllerRef() {
    return m_ControllerRef;
  }

  public SAIdentifier getSaId() {
    return m_SaId;
  }

  public UTMDeviceDescriptor getUTMDeviceDescriptor() {
    return m_UTMDeviceDescriptor;
  }
}
