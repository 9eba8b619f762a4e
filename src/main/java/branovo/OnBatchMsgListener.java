package branovo;

/**
  listener for messages that arrive in batches
 */
public interface OnBatchMsgListener {
    void onRecvNewMessages(java.lang.String messageList);
}
