/*
 * Encodes and decodes the XDR union that forms an RPC message body: the message type comes first
 * and selects whether a call body or a reply body follows, and any other type has nothing after
 * it. Both body objects always exist, but only the one matching msgType is read or written, so
 * msgType has to match the body that was filled before encoding.
 */
package zaltevo.versioned.jrpc;

public class RPCMsgBody implements XDRType, RPCMsgConstants 
{
  /*
   *  typedef struct RPCmsgBody RPCMsgBody;
   *  
   *  union RPCMsgBody switch(RPCMsgType msgType)
   *  {
   *    case CALL
   *      RPCCallMsg  callMsg;
   *    case REPLY:
   *      RPCReplyMsg    replyMsg;
   *  };
  */
  
  private RPCMsgType  msgType  = new RPCMsgType();
  private RPCCallMsg  callMsg  = new RPCCallMsg();
  private RPCReplyMsg replyMsg = new RPCReplyMsg();

  /*
   *  Constructors 
  */
  public RPCMsgBody() {}
  
  /**
   * Shares the other body's type and message objects rather than copying them.
   */
  public RPCMsgBody(RPCMsgBody body)
  {
    msgType = body.msgType;
    callMsg = body.callMsg;
    replyMsg = body.replyMsg;
  }

  /*
   *  Get Methods 
  */
  public RPCCallMsg getCallMsg()
  {
    return callMsg;
  }

  public RPCMsgType getMsgType()
  {
    return msgType;
  }

  public RPCReplyMsg getReplyMsg()
  {
    return replyMsg;
  }

  /*
   *  Set Methods 
  */
  public void setCallMsg(RPCCallMsg callMsg)
  {
    this.callMsg = callMsg;
  }

  public void setMsgType(RPCMsgType msgType)
  {
    this.msgType = msgType;
  }

  public void setReplyMsg(RPCReplyMsg replyMsg)
  {
    this.replyMsg = replyMsg;
  }
  /*
   *  XDRType Interface 
  */
  public void xdrDecode(XDRInputStream xdrs)
    throws RPCError
  {
    // Decoding fills the existing objects; the body that isn't selected keeps its earlier
    // contents.
    msgType.xdrDecode(xdrs);
    switch(msgType.getValue())
    {
      case CALL:
        callMsg.xdrDecode(xdrs);
        break;

      case REPLY:
        replyMsg.xdrDecode(xdrs);
        break;
      default:
        break;
    }
  }

  public void xdrEncode(XDROutputStream xdrs)
    throws RPCError
  {
    msgType.xdrEncode(xdrs);

    switch(msgType.getValue())
    {
      case CALL:
        callMsg.xdrEncode(xdrs);
        break;
      case REPLY:
        replyMsg.xdrEncode(xdrs);
        break;
      default:
        break;
    }
  }        
}
