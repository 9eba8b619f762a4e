/*
 * Five message callbacks, each handed one String; ApiTest expects the onRecvNewMessage text to
 * contain the sent body.
 */
package branovo;

/**
  message event listener
 */
public interface OnAdvancedMsgListener {
    void onNewRecvMessageRevoked(java.lang.String messageRevoked);

    void onRecvC2CReadReceipt(java.lang.String msgReceiptList);

    void onRecvGroupReadReceipt(java.lang.String groupMsgReceiptList);

    void onRecvMessageRevoked(java.lang.String msgId);

    void onRecvNewMessage(java.lang.String message);
}
