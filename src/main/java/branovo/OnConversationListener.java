/*
 * Conversation callbacks; the int total from onTotalUnreadMessageCountChanged is recorded by Kit
 * as text, so ApiTest compares it with "1".
 */
package branovo;

/**
  conversation event listener
 */
public interface OnConversationListener {
    void onConversationChanged(java.lang.String conversationList);

    void onNewConversation(java.lang.String conversationList);

    void onSyncServerFailed();

    void onSyncServerFinish();

    void onSyncServerStart();

    void onTotalUnreadMessageCountChanged(int totalUnreadCount);
}
