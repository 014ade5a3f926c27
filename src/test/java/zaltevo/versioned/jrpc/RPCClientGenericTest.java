/*
 * Tests the generic RPC client without a network: a nested client subclass answers each call by
 * echoing its xid, optionally shifted, wrapped in a reply message set by the test and followed by
 * an encoded array identifier as the results. The tests check the layout of a call, a successful
 * reply, a mismatched xid, each denied or unsuccessful accepted status, the copy constructors and
 * a truncated reply.
 */
package zaltevo.versioned.jrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zaltevo.versioned.symbol.SAIdentifier;

public class RPCClientGenericTest implements RPCMsgConstants {
  /**
   * The same program number SYMbolClient uses.
   */
  private static final int    PROG = 1398361410;
  private static final byte[] WWN  = { 0x60, 0x0a, 0x0b };

  /** A client whose transport answers each call with the reply set by the test. */
  private static class Client extends RPCClientGeneric {
    /**
     * acceptedSuccessfulReplyFillsTheResult relies on a default reply message being an accepted
     * success; the other tests change its status to provoke errors.
     */
    RPCReplyMsg m_ReplyMsg  = new RPCReplyMsg();
    /**
     * Added to the echoed xid; 1 makes the reply answer a different call.
     */
    int         m_XidChange = 0;

    Client() {
      super(PROG, 1);
    }

    public XDRMessageIOV transact(XDRMessageIOV msg, int timeout) throws RPCError {
      // The first int of the call is its xid, so the reply matches the call unless m_XidChange is
      // set.
      return reply(new XDRInputStream(msg).xdrDecodeInt() + m_XidChange, m_ReplyMsg, new SAIdentifier(WWN));
    }

    public void close() {}
  }

  /**
   * Lays out a reply as it travels: the xid, then the body with type REPLY and the reply message,
   * then the results.
   */
  private static XDRMessageIOV reply(int xid, RPCReplyMsg replyMsg, XDRType results) throws RPCError {
    XDRMessageIOV   reply = new XDRMessageIOV();
    XDROutputStream xdrs  = new XDROutputStream(reply);
    RPCMsgBody      body  = new RPCMsgBody();

    body.setMsgType(new RPCMsgType(REPLY));
    body.setReplyMsg(replyMsg);
    xdrs.xdrEncodeInt(xid);
    body.xdrEncode(xdrs);
    results.xdrEncode(xdrs);
    return reply;
  }

  /**
   * Calls procedure 1 with no arguments and returns the text of the RPCError it must throw.
   */
  private static String callError(Client client) {
    return assertThrows(RPCError.class, () -> client.call(1, new XDRvoid(), new SAIdentifier())).getMessage();
  }

  @Test
  public void requestCarriesXidProgramVersionProcedureAndArguments() throws RPCError {
    // buildRequestMsg takes the procedure first and the xid second, as the decoded values 1234 and
    // 7 show.
    XDRInputStream xdrs = new XDRInputStream(new Client().buildRequestMsg(7, 1234, new SAIdentifier(WWN)));
    RPCMsgBody     body = new RPCMsgBody();
    SAIdentifier   args = new SAIdentifier();

    assertEquals(1234, xdrs.xdrDecodeInt());
    body.xdrDecode(xdrs);
    args.xdrDecode(xdrs);

    assertEquals(CALL, body.getMsgType().getValue());
    assertEquals(PROG, body.getCallMsg().getProg());
    assertEquals(1, body.getCallMsg().getVers());
    assertEquals(7, body.getCallMsg().getProc());
    assertArrayEquals(WWN, args.getWorldWideName());
  }

  @Test
  public void acceptedSuccessfulReplyFillsTheResult() throws Exception {
    SAIdentifier result = new SAIdentifier();

    new Client().call(1, new XDRvoid(), result);
    assertArrayEquals(WWN, result.getWorldWideName());
  }

  @Test
  public void replyToAnotherXidIsAnError() {
    Client client = new Client();

    client.m_XidChange = 1;
    assertTrue(callError(client).contains("xid"));
  }

  @Test
  public void deniedRepliesAreErrorsThatSayWhy() {
    Client client = new Client();
    RPCRejectedReply rejected = client.m_ReplyMsg.getRejectedReply();

    // MSG_DENIED selects the rejected arm; RPC_MISMATCH carries the supported version range, which
    // the message must give as "2 to 3".
    client.m_ReplyMsg.setReplyStatus(MSG_DENIED);
    rejected.setStatus(new RPCRejectedStatus(RPC_MISMATCH));
    rejected.setVersions(new RPCVersionRange(2, 3));
    String message = callError(client);
    assertTrue(message, message.contains("RPC_MISMATCH") && message.contains("2 to 3"));

    // The same rejected reply is reused with AUTH_ERROR, whose auth status takes the place of the
    // version range.
    rejected.setStatus(new RPCRejectedStatus(AUTH_ERROR));
    rejected.setAuthStatus(new RPCAuthStatus(1));
    assertTrue(callError(client).contains("AUTH_ERROR"));
  }

  @Test
  public void notSuccessfulAcceptedRepliesAreErrorsThatSayWhy() {
    Client client = new Client();
    RPCAcceptedReplyBody accepted = client.m_ReplyMsg.getAcceptedReply();

    // PROG_MISMATCH carries the range 4 to 5 in the accepted arm, and PROC_UNAVAIL only its name.
    accepted.setStatus(new RPCAcceptedStatus(PROG_MISMATCH));
    accepted.setVersions(new RPCVersionRange(4, 5));
    String message = callError(client);
    assertTrue(message, message.contains("PROG_MISMATCH") && message.contains("4 to 5"));

    accepted.setStatus(new RPCAcceptedStatus(PROC_UNAVAIL));
    assertTrue(callError(client).contains("PROC_UNAVAIL"));
  }

  /**
   * Encodes a value into a fresh message and returns its bytes, so values can be compared byte for
   * byte.
   */
  private static byte[] encoded(XDRType type) throws RPCError {
    XDRMessageIOV msg = new XDRMessageIOV();

    type.xdrEncode(new XDROutputStream(msg));
    return msg.getBytes();
  }

  @Test
  public void copiesEncodeTheArmOfTheirOriginal() throws RPCError {
    RPCMsgBody body = new RPCMsgBody();
    RPCRejectedReply rejected = body.getReplyMsg().getRejectedReply();
    RPCAcceptedReplyBody accepted = body.getReplyMsg().getAcceptedReply();

    // Both arms get non-default statuses, so a copy that lost or mixed up an arm would encode
    // different bytes from its original.
    body.setMsgType(new RPCMsgType(REPLY));
    accepted.setStatus(new RPCAcceptedStatus(PROG_MISMATCH));
    rejected.setStatus(new RPCRejectedStatus(AUTH_ERROR));
    rejected.setAuthStatus(new RPCAuthStatus(1));

    assertArrayEquals(encoded(body), encoded(new RPCMsgBody(body)));
    assertArrayEquals(encoded(accepted), encoded(new RPCAcceptedReplyBody(accepted)));
    assertArrayEquals(encoded(rejected), encoded(new RPCRejectedReply(rejected)));
  }

  @Test
  public void truncatedMessageIsAnError() throws RPCError {
    byte[]        whole     = reply(9, new RPCReplyMsg(), new SAIdentifier(WWN)).getBytes();
    XDRMessageIOV truncated = new XDRMessageIOV();

    // The 3-byte identifier encodes as a 4-byte length and 4 padded data bytes; dropping the last
    // 4 leaves the length with no data, so decoding the results must raise RPCError.
    truncated.addLastBuffer(whole, whole.length - 4);
    assertThrows(RPCError.class, () -> new Client().processReplyMsg(truncated, 9, new SAIdentifier()));
  }
}
