package zaltevo.versioned.jrpc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends and receives RPC messages, one a datagram, on a UDP socket.
 */
public class UDPChannel {
  /**
   * No UDP datagram is longer, so none is cut short on receive.
   */
  private final static int MAX_DATAGRAM_SIZE = 65535;

  private DatagramSocket m_Socket;

  public UDPChannel(DatagramSocket socket) {
    m_Socket = socket;
  }

  public void sendMsg(UDPMessageBundle bundle) throws IOException {
    byte[] bytes = bundle.getMsg().getBytes();

    m_Socket.send(new DatagramPacket(bytes, bytes.length, bundle.getAddress(), bundle.getPort()));
  }

  /**
   * Waits for the next datagram, at most the timeout (a SocketTimeoutException).
   */
  public UDPMessageBundle receiveMsg() throws IOException {
    // A new buffer each call, so the returned messages never share storage.
    DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
    XDRMessageIOV  msg    = new XDRMessageIOV();

    m_Socket.receive(packet);
    // Only the received length counts; the rest of the buffer is ignored.
    msg.addLastBuffer(packet.getData(), packet.getLength());
    return new UDPMessageBundle(msg, packet.getAddress(), packet.getPort());
  }

  /**
   * The longest wait of receiveMsg in milliseconds; 0 waits for ever.
   */
  public void setTimeout(int ms) throws IOException {
    m_Socket.setSoTimeout(ms);
  }

  public void close() {
    m_Socket.close();
  }

  public InetAddress getLocalAddress() {
    return m_Socket.getLocalAddress();
  }
}
