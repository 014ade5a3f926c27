/*
 * Gives the generic RPC client a transport for the SYMbol program, version 1: one TCP connection
 * to port 2463 on the loopback address, opened in the constructor and used for every call until
 * close. Each transact writes the encoded call as one record and reads back exactly one reply
 * record.
 */
package zaltevo.versioned.agent;

import zaltevo.versioned.jrpc.RPCClientGeneric;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** A SYMbol client of the agent on TCP port 2463: ONC RPC with record marking. */
public class SYMbolClient extends RPCClientGeneric {
  public static final int SYMBOL_PROG = 1398361410;

  private Socket m_Socket;

  public SYMbolClient() throws IOException {
    super(SYMBOL_PROG, 1);
    m_Socket = new Socket(InetAddress.getLoopbackAddress(), 2463);
    m_Socket.setSoTimeout(20000);
  }

  public XDRMessageIOV transact(XDRMessageIOV msg, int timeout) throws IOException {
    DataOutputStream out   = new DataOutputStream(m_Socket.getOutputStream());
    DataInputStream  in    = new DataInputStream(m_Socket.getInputStream());
    XDRMessageIOV    reply = new XDRMessageIOV();
    byte[]           call  = msg.getBytes();

    // The high bit marks the last fragment and the low 31 bits hold the length; a 40-byte call
    // gets the mark 0x80000028.
    out.writeInt(0x80000000 | call.length);
    out.write(call);
    out.flush();

    // Masking off the last-fragment bit leaves the byte count; only one fragment is read as the
    // whole reply.
    byte[] record = new byte[in.readInt() & 0x7fffffff];
    in.readFully(record);
    reply.addFullBuffer(record);
    return reply;
  }

  public void close() throws IOException {
    m_Socket.close();
  }
}
