/*
 * Starts an agent that finds the controllers behind local UTM devices and then serves SYMbol
 * client connections. The constructor reads trace flags and queries each device over RPC. It
 * builds one DiscoveryResponse and a map from controller identity to device, and
 * getUTMDeviceDescriptors later searches that map. Messages are buffered per stream by
 * appendMessage and written by outputAllMessages, and stderr text can also go to a system logger.
 * main exits with -2 when no controllers were found; otherwise run opens the server port, starts a
 * discovery server and gives each accepted connection a SYMbolAgent thread, with startup failures
 * exiting -1 (trace setup), -3 (device enumeration) or -4 (port binding).
 */
package zaltevo.versioned.agent;

import zaltevo.logger.windows.WindowsEventLogger;
import zaltevo.shared.SystemLogger;
import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRvoid;
import zaltevo.versioned.symbol.AccessibleController;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.ProcedureTimeout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class AgentServer implements Runnable {
  /**
   * Stop flag that run reads after each accepted connection; nothing in this class sets it, so a
   * stop takes effect only when the next connection arrives, which is then closed along with the
   * listening socket.
   */
  public static boolean m_STOP        = false;
  /**
   * Cleared by the constructor when discovery yields no controllers, which makes main exit with -2
   * instead of serving.
   */
  public static boolean m_Controllers = true;

  /**
   * Stream selectors for appendMessage and displayMessage; any other value is treated like STDOUT.
   */
  public final static int STDOUT = 0;
  public final static int STDERR = 1;

  private static Trace m_Trace = Trace.getTrace();
  /**
   * Optional sink set through setLogger; when present, every STDERR display is also logged as an
   * error event.
   */
  private static SystemLogger m_SystemLogger = null;

  private DiscoveryResponse m_DiscoveryResponse = null; 
  /**
   * ControllerDeviceMap entries, one per device that reported a controller, added in the same
   * order as the controllers placed in m_DiscoveryResponse.
   */
  private Vector m_Map = null;

  /**
   * A single timeout table shared by the discovery calls and by every SYMbolAgent thread.
   */
  private ProcedureTimeout m_ProcedureTimeout = new ProcedureTimeout();

  /**
   * Pending text per stream, added by appendMessage and emptied by outputAllMessages.
   */
  private static String m_STDOutMessage = "";
  private static String m_STDErrMessage = ""; 
  
  public AgentServer(String[] args) {
    String      tag = "";
    int[]       compAry    = null;
  
    // **************************************
    // Print version and build date to stdout
    // **************************************
    appendMessage(STDOUT, AgentResource.getString("VERSION")+VersionStamp.getVersion());
    appendMessage(STDOUT, AgentResource.getString("BUILT")+VersionStamp.getBuildTime());
    appendMessage(STDOUT, AgentResource.getString("COPYRIGHT"));

    // Later flags override earlier ones, "+" and "-" forms act the same, and the last non-flag
    // argument becomes the tag: for -t -f mytag all three agent trace components are enabled with
    // tag mytag.
    if (args != null) {
      for (int i=0;i<args.length ; i++) {
        if (args[i].equals("-t") || args[i].equals("+t")) {
          compAry = new int[1];
          compAry[0] = Trace.AGENT;
        } else if (args[i].equals("-d") || args[i].equals("+d")) {
          compAry = new int[2];
          compAry[0] = Trace.AGENT;
          compAry[1] = Trace.AGENT_DETAIL;
        } else if (args[i].equals("-f") || args[i].equals("+f")) {
          compAry = new int[3];
          compAry[0] = Trace.AGENT;
          compAry[1] = Trace.AGENT_DETAIL;
          compAry[2] = Trace.AGENT_FULL_DETAIL;
        } else {
          tag = args[i]; 
        }
      }

      if (compAry != null) {
        try {
          m_Trace.enableComponents(compAry, tag);
        } 
        catch (IOException e) {
          outputAllMessages();
          e.printStackTrace();
          System.exit(-1);
        }
      } else {
        // A tag given without any trace flag only produces a warning.
        if (tag != "") {
          appendMessage(STDERR, AgentResource.getString("WARNING_TRACE_NOT_ENABLED"));
        } 
      }
    }

    // Everything stays buffered until the outputAllMessages call below, so the banner, trace
    // warning and per-device discovery errors are printed together.
    buildDiscoveryResponse();

    if (m_DiscoveryResponse.getControllers().length==0) {
      appendMessage(STDERR, AgentResource.getString("NO_CONTROLLERS_FOUND"));
      m_Controllers = false;
    }

    outputAllMessages();
  }
  
  public static void appendMessage( int streamChoice, String message ) {
    // Empty messages are dropped; any other message gets four trailing spaces and a newline and
    // waits in its buffer until outputAllMessages.
    if (message.length() == 0) {return;}
    
    switch (streamChoice) {
      case STDOUT:
        m_STDOutMessage += message+"    \n";
        break;
      case STDERR:
        m_STDErrMessage += message+"    \n";
        break;
      default:
        m_STDOutMessage += message+"    \n";
        break;
    }
  }
  
  
  /**
   * Byte-by-byte comparison used to match controller identities; arrays of different lengths are
   * never equal.
   */
  private boolean arraysAreEqual(byte[]b1, byte[]b2) {
    if (b1.length != b2.length) { return false; }
    for (int i=0; i<b1.length; i++) {
      if (b1[i] != b2[i]) { return false; }
    }
    return true;
  }
  
  /**
   * Asks each UTM device for its controllers with RPC procedure 1 and keeps only the first
   * controller a device reports, filling both m_DiscoveryResponse and m_Map; devices that fail or
   * report nothing are noted on STDERR and skipped.
   */
  private void buildDiscoveryResponse() {
    UTMDeviceDescriptor[] utm = null;
    AccessibleController[] allControllers = null;
    DiscoveryResponse  current = new DiscoveryResponse();

    try {
      utm = UTMDevice.getAllUTMDevices();
    } catch (IOException e) {
      Trace.printStackTrace(Trace.AGENT,e);
      appendMessage( STDERR, AgentResource.getString("IOEXCEPTION_FROM_GETALLDEVICES") + e.getMessage() );
      outputAllMessages();
      System.exit(-3);
    }

    Trace.println(Trace.AGENT,"AgentServer: There are "+utm.length+" UTM device(s)");

    Vector vController = new Vector();
    m_Map = new Vector();

    for (int i=0; i<utm.length; i++) {
      RPCClientUTM       client = null;
      try {
        // discovery procedure (1) of the UTM program, version 1
        client = new RPCClientUTM(utm[i], 1398361410, 1);
        // The timeout comes from the shared table for procedure 1, the same procedure called next.
        client.setTimeout(m_ProcedureTimeout.getProcTimeout( 1 ));
        client.call(1, new XDRvoid(), current);      
      } catch (IOException e) {
        // Closing and continuing keeps one unreachable device from stopping discovery of the rest;
        // the logged index is the device position, not a controller position.
        if (client != null) { client.close(); }
        Trace.printStackTrace(Trace.AGENT,e);
        appendMessage( STDERR, AgentResource.getString("IOEXCEPTION_ON_RPCCLIENTUTM") + i + ", " + e.getMessage());
        continue;
      } catch (RPCError e) {
        if (client != null) { client.close(); }
        Trace.printStackTrace(Trace.AGENT,e);
        appendMessage( STDERR, AgentResource.getString("RPCERROR_ON_RPCCLIENTUTM") + i + ", " + e.getMessage());
        continue;
      }
      client.close();

      AccessibleController[] result = current.getControllers();
      // A device counts only if its reply holds at least one controller; null and empty arrays are
      // handled alike.
      if (result == null || (result != null && result.length==0) ) {
        Trace.println(Trace.AGENT,"AgentServer: discoveryResponse.getControllers() for UTM device "+i+" returned no controllers");
        appendMessage(STDERR, AgentResource.getString("NO_CONTROLLERS_FOUND_FOR_UTMDEVICE")+i);
        continue;
      }

      // Only get the first controller
      vController.addElement( result[0] );
      // Pairs the controller's reference and SaId with its device so getUTMDeviceDescriptors can
      // route a request back to it.
      m_Map.addElement( new ControllerDeviceMap(result[0].getThisController(), result[0].getSaId(), utm[i]) );
    }

    Trace.println(Trace.AGENT,"AgentServer: There are "+vController.size()+" accessibleController objects");

    allControllers = new AccessibleController[vController.size()];
    vController.copyInto(allControllers);

    byte[] adr = null;

    // The agent id is the local host's raw address bytes; any failure, not only an unknown host,
    // falls back to 127.0.0.1.
    try {
      adr = InetAddress.getLocalHost().getAddress();
    } catch (Exception e) {
      adr = new byte[4];
      adr[0] = 127;
      adr[1] = 0;
      adr[2] = 0;
      adr[3] = 1;
    }

    // Built separately from the per-device reply object current and marked as a response coming
    // from the agent.
    m_DiscoveryResponse = new DiscoveryResponse();
    m_DiscoveryResponse.setResponseFromAgent(true);
    m_DiscoveryResponse.setControllers(allControllers);
    m_DiscoveryResponse.setAgentId(adr);
  }
    
  /**
   * Writes at once, bypassing the buffers; STDERR text also goes to the system logger when one was
   * set.
   */
  public static void displayMessage(int streamChoice, String message) {
    switch (streamChoice) {
      case STDOUT:
        System.out.println(message);
        System.out.flush();
        break;
      case STDERR:
        if ( m_SystemLogger != null ) {
          m_SystemLogger.log(message, WindowsEventLogger.LOG_ERR);
        }
          
        System.err.println(message);
        System.err.flush();
        break;
      default:
        System.out.println(message);
        System.out.flush();
        break;
    }
  }
    
  public DiscoveryResponse getDiscoveryResponse() {
    return m_DiscoveryResponse;
  }
  
  /**
   * Linear scan of m_Map that requires both the reference token and the world wide name to match;
   * returns an empty array, not null, when nothing matches, and several descriptors if several
   * devices reported the same controller.
   */
  public UTMDeviceDescriptor[] getUTMDeviceDescriptors(ControllerDescriptor filter) {
    Vector vResult = new Vector();
    
    byte[] refToken = filter.getControllerRef().getRefToken();
    byte[] worldWideName = filter.getSaId().getWorldWideName();

    for (Enumeration e = m_Map.elements(); e.hasMoreElements();) {
      ControllerDeviceMap controllerDeviceMap = (ControllerDeviceMap)e.nextElement();
      if (arraysAreEqual(controllerDeviceMap.getControllerRef().getRefToken(), refToken) &&
          arraysAreEqual(controllerDeviceMap.getSaId().getWorldWideName(), worldWideName)) {
        vResult.addElement(controllerDeviceMap.getUTMDeviceDescriptor());
      }
    }
    
    UTMDeviceDescriptor[] result = new UTMDeviceDescriptor[vResult.size()];
    vResult.copyInto(result);

    Trace.println(Trace.AGENT,"AgentServer: Found "+result.length+" UTMDeviceDescriptor(s) for specified controller");

    return result;
  }

  
  public static void main(String[] args) {
    // The constructor does all discovery; run then executes on the main thread and returns only
    // when a stop request is seen.
    AgentServer server = new AgentServer(args);
    
    if (!m_Controllers) {
      System.exit(-2);
    } else {
    	server.run();
    }
  }
  
  public static void outputAllMessages() {
    // Stdout text is written before stderr text, and each buffer is cleared only after it has been
    // displayed.
    if (m_STDOutMessage.length()>0) {
      displayMessage( STDOUT, m_STDOutMessage );
      m_STDOutMessage = "";
    }
    
    if (m_STDErrMessage.length()>0) {
      displayMessage( STDERR, m_STDErrMessage );
      m_STDErrMessage = "";
    }
  }
  
  /**
   * Binds the SYMbol port, starts the discovery server, then accepts connections in a loop, giving
   * each its own SYMbolAgent thread.
   */
  public void run() {
    ServerSocket sock = null;
    Socket client = null;
    SYMbolAgent  agent = null;
    Thread       thread = null;

    appendMessage(STDOUT, AgentResource.getString("RUNNING"));

    try {
      // SYMbol server port
      sock = new ServerSocket(2463);
    } catch (IOException e) {
      Trace.printStackTrace( Trace.AGENT,e);
      appendMessage( STDERR, AgentResource.getString("UNABLE_TO_REGISTER_SYMBOL_PORT") );
      outputAllMessages();
      System.exit(-4);
    }
  
    try {
      // A discovery server failure is only reported; the agent still serves connections on the
      // SYMbol port.
      new DiscoveryServer();
    } catch (IOException e) {
      appendMessage( STDERR, AgentResource.getString("IOEXCEPTION_FROM_DISCOVERYSERVER") );
      Trace.println(Trace.AGENT,"IOException in DiscoveryServer");
    } catch (RPCError e) {
      appendMessage( STDERR, AgentResource.getString("RPCERROR_FROM_DISCOVERYSERVER") );
      Trace.println(Trace.AGENT,"RPCError in DiscoveryServer");
    }
  
    outputAllMessages();
  
  
    while (true) {
      try {
        Trace.println(Trace.AGENT,"AgentServer waiting for client to connect");
        client = sock.accept();
        Trace.println(Trace.AGENT,"AgentServer accepted connection from "+client.getInetAddress());

        if (m_STOP) {
          Trace.println(Trace.AGENT, "Service STOPPED by launcher.");
          client.close();
          sock.close();
          return;
        }

        // Each agent gets this server, for controller lookups, and the shared procedure timeout
        // table.
        agent = new SYMbolAgent(client, this, m_ProcedureTimeout);
        thread = new Thread( agent );

        String name = thread.getName();
      
        try {
          // Keeps the default thread number: a thread named Thread-7 becomes SYMbolAgent-7; a
          // refused rename leaves the default name.
          thread.setName("SYMbolAgent"+name.substring(name.lastIndexOf("-")));
        } catch (SecurityException se) { }

        thread.start(); 
      } catch (Exception e) {
        if (client != null) {
          appendMessage(STDOUT, AgentResource.getString("CAUGHT_EXCEPTION")+e.getMessage()+
                      AgentResource.getString("CLIENT")+client.getInetAddress());
          outputAllMessages();
        } else {
          appendMessage(STDOUT, AgentResource.getString("CAUGHT_EXCEPTION")+e.getMessage());
          outputAllMessages();
        }
      }
    }
  }

  /**
   * Installs the logger displayMessage uses for STDERR output; null turns that logging off.
   */
  public static void setLogger(SystemLogger log)
  {
    m_SystemLogger = log;
  }

}
