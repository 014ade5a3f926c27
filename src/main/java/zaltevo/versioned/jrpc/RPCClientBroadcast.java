package zaltevo.versioned.jrpc;

import zaltevo.trace.Trace;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

public class RPCClientBroadcast extends RPCClientGeneric {
  /**
   * Default reply window in seconds; m_Timeout holds it in milliseconds, 25000.
   */
  private final static int DEFAULT_TIMEOUT = 25;
  private final static long DELAY_BETWEEN_BROADCAST = 1500;
  /**
   * Used only to give each worker thread a distinct name suffix.
   */
  private static int m_ThreadCounter = 0;

  private long                   m_Timeout        = DEFAULT_TIMEOUT*1000;

  private UDPChannel[]           m_AllChannels    = null;
  private InetAddress[]          m_ServerAddresses;
  private int                    m_ServerPort;
  /**
   * Taken once in the constructor, so every broadcast from this instance uses the same transaction
   * id, and replies are decoded against it.
   */
  private int                    m_Xid;
  /**
   * Failures recorded by the workers; replaced at the start of each broadcast call.
   */
  private Vector                 m_Exceptions     = null;
  
  public RPCClientBroadcast(
      int prog,
      int version,
      int serverPort)
      throws RPCError, IOException {
    super(prog, version);
    
    InetAddress[] localhostAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

    m_Xid = getNextXid();
    m_ServerPort = serverPort;

    m_AllChannels = new UDPChannel[localhostAddresses.length];
    // With several addresses each socket is bound to one of them on a free port, so the request is
    // sent from every local address; a single address uses one default socket.
    if (localhostAddresses.length != 1) {
      for (int i=0; i<localhostAddresses.length; i++) {
        m_AllChannels[i] = new UDPChannel(new DatagramSocket(0, localhostAddresses[i]));
      }
    } else {
      m_AllChannels[0] = new UDPChannel(new DatagramSocket());
    }
    
    m_ServerAddresses = new InetAddress[1];
    m_ServerAddresses[0] = InetAddress.getByName("255.255.255.255");
  }
  
  public synchronized void broadcast(
      int                      proc,
      XDRType                  args, 
      XDRType                  result, 
      RPCBroadcastReplyHandler handler)
      throws RPCError, IOException {
    BroadcastOnSocket[] bcastOnSock = null;
    Thread[]            broadcastThread = null;

    // A fresh list per call, so failures from an earlier broadcast are not rethrown.
    m_Exceptions = new Vector();

    if (m_AllChannels.length != 1) 
    {
    	bcastOnSock     = new BroadcastOnSocket[m_AllChannels.length];
    	broadcastThread = new Thread[m_AllChannels.length];
	    
    	for (int i=0; i<m_AllChannels.length; i++) 
    	{
    		bcastOnSock[i] = new BroadcastOnSocket(m_AllChannels[i], proc, args, result, handler);
    		broadcastThread[i] = new Thread(bcastOnSock[i], getClass().getName()+"_"+m_ThreadCounter);
    		m_ThreadCounter++;
    		broadcastThread[i].start();

    		if (i < m_AllChannels.length-1)
    		{
    			// Wait a bit (1.5 second) between system broadcasts
    			try {
    				Thread.currentThread().sleep(DELAY_BETWEEN_BROADCAST);
    			} catch(InterruptedException e2) { Trace.printStackTrace(Trace.ALL_ERRORS, e2); }
    		}
    	}

    	// Joining every worker means broadcast returns only after each channel's reply window has
    	// closed.
    	for (int i=0; i<m_AllChannels.length; i++) 
    	{
    		try {
    			broadcastThread[i].join();
    		} catch(InterruptedException e3) { Trace.printStackTrace(Trace.ALL_ERRORS, e3); }
    	}	    
    }
    else 
    {
    	bcastOnSock = new BroadcastOnSocket[1];
    	bcastOnSock[0] = new BroadcastOnSocket(m_AllChannels[0], proc, args, result, handler);
    	// only one local channel: broadcast on the calling thread
    	bcastOnSock[0].run();
    }

    // Only the first recorded failure is rethrown, and only if it is an IOException or RPCError;
    // replies already handled still stand.
    if (!m_Exceptions.isEmpty()) 
    {
    	if (m_Exceptions.firstElement() instanceof IOException) {
    		throw (IOException)(m_Exceptions.firstElement());
    	}
    	if (m_Exceptions.firstElement() instanceof RPCError) {
    		throw (RPCError)(m_Exceptions.firstElement());
    	}
    }	    
}

  public void close()
    throws IOException {
      // Each channel is closed on its own so one failure doesn't leave the rest open; the array is
      // cleared afterwards, so the instance can't broadcast again.
      for (int i=0; i<m_AllChannels.length; i++) {
        try {
          m_AllChannels[i].close(); 
          m_AllChannels[i]=null;
        } catch(Exception e){ Trace.printStackTrace(Trace.ALL_ERRORS, e); }
      }

      m_AllChannels=null;
  }
  
  protected void finalize()
    throws Throwable {
      // Closes channels left open when close was never called; after close the array is null and
      // nothing is done.
      if (m_AllChannels != null) {
        for (int i=0; i<m_AllChannels.length; i++) 
        {
          if (m_AllChannels[i] != null) {
            m_AllChannels[i].close(); 
          } 
        }
      } 
  }

  /**
   * Reports only the first channel's address, even when several local addresses are in use.
   */
  public InetAddress getLocalAddress() {
    return m_AllChannels[0].getLocalAddress();
  }
    

  public void setAddress(InetAddress addr)
  {
    m_ServerAddresses = new InetAddress[1];
    m_ServerAddresses[0] = addr;
  }

  public void setAddresses(InetAddress[] addrs)
  {
    m_ServerAddresses = addrs;
  }

  /**
   * Stored in milliseconds and applied by the workers before each receive; only zero is also
   * pushed to every channel at once, and with zero the receive loop has no deadline.
   */
  public void setTimeout(int seconds)
  throws IOException {
    m_Timeout = seconds * 1000;
    if (seconds != 0) {
      return;
    } 
    else {
      for (int i=0; i<m_AllChannels.length; i++) {
        m_AllChannels[i].setTimeout(0);
      }
    }
  }
  /**
   * This client offers no single request/reply transaction; every call throws an RPCError.
   */
  public XDRMessageIOV transact( XDRMessageIOV msg, int timeout ) throws RPCError,IOException {
    throw new RPCError("INTERNAL_ERROR");
  }

  
  /**
   * Worker for one channel: sends the request to every target address, then reads replies on that
   * channel until the shared timeout has passed since the sends finished.
   */
  class BroadcastOnSocket implements Runnable {
    private UDPChannel           m_UdpChannel = null;
    private RPCBroadcastReplyHandler m_Handler = null;
    private XDRType              m_Arg = null;
    private XDRType              m_Result = null;
    private int                  m_Proc;
    
    BroadcastOnSocket(
        UDPChannel               udpChannel,
        int                      proc,
        XDRType                  arg,
        XDRType                  result,
        RPCBroadcastReplyHandler handler) {
      m_UdpChannel = udpChannel;
      m_Handler    = handler;
      m_Arg        = arg;
      m_Result     = result;
      m_Proc       = proc;
    } 
    
    public void run() {
      XDRMessageIOV     rpcMsg = null;
      UDPMessageBundle  udpMsg = null;
      Date              start  = null;
      boolean           finished = false;
    
      try {
        // If the request can't be built or sent, the failure is recorded for broadcast and this
        // worker stops without waiting for replies.
        rpcMsg = buildRequestMsg(m_Proc, m_Xid, m_Arg);
      } catch(RPCError e) {
        m_Exceptions.addElement(e);
        return;
      }

      // send the broadcast message
      for (int i=0; i<m_ServerAddresses.length; i++) {
        Trace.printf(Trace.JRPC,"Sending RPC broadcast to %o\n",m_ServerAddresses[i]);
        udpMsg = new UDPMessageBundle(rpcMsg, m_ServerAddresses[i], m_ServerPort);

        try {
          m_UdpChannel.sendMsg(udpMsg);
        } catch (Exception e) {
          m_Exceptions.addElement(e);
          return;
        }
      }

      // Record the starting time.
      start = new Date();

      while (finished == false) {
        // read until the timeout
        if (m_Timeout > 0) 
        {
          int leftOver;
          long timeworked;
      
          // compute how much time is left over
          timeworked = (new Date()).getTime() - start.getTime();
          // The remaining time is recomputed before each receive: with m_Timeout 25000 and 24000
          // ms elapsed the channel waits at most 1001 ms; the +1 keeps the wait above zero when
          // elapsed equals the limit, and the loop ends once elapsed exceeds it.
          if (timeworked > m_Timeout) {
            finished = true;
          } 
          else 
          {
            leftOver = (int) (m_Timeout - timeworked);
            try {
              m_UdpChannel.setTimeout(leftOver+1);
            } catch(IOException e2) { Trace.printStackTrace(Trace.ALL_ERRORS, e2); }
          }
        }

        if (!finished) {
          try {
            // Bad or foreign replies and receive failures are only traced, so the worker keeps
            // listening until the deadline.
            udpMsg = m_UdpChannel.receiveMsg();
            Trace.printf(Trace.JRPC,"Broadcast reply from %o\n",udpMsg.getAddress());
            // the threads of every local channel decode into the one result
            synchronized (m_Result) {
              // The handler is given the shared result object, which the next reply overwrites, so
              // it has to take what it needs before returning.
              processReplyMsg(udpMsg.getMsg(), m_Xid, m_Result);
              m_Handler.processReply(udpMsg.getAddress(), m_Result);
            }
          } catch(Exception e) { Trace.printStackTrace(Trace.ALL_ERRORS, e); }
        }
      }
    }
  }  
}
