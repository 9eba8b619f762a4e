/*
 * Nine callbacks for friends, friend applications and the black list, each given one String;
 * ApiTest.friends expects onFriendAdded, delivered to bob after he accepts alice's application, to
 * contain alice's ID.
 */
package branovo;

/**
  friend and black list event listener
 */
public interface OnFriendshipListener {
    void onBlackAdded(java.lang.String Blacklist);

    void onBlackDeleted(java.lang.String Blacklist);

    void onFriendAdded(java.lang.String FriendshipInfo);

    void onFriendApplicationAccepted(java.lang.String friendApplication);

    void onFriendApplicationAdded(java.lang.String friendApplication);

    void onFriendApplicationDeleted(java.lang.String friendApplication);

    void onFriendApplicationRejected(java.lang.String friendApplication);

    void onFriendDeleted(java.lang.String FriendshipInfo);

    void onFriendInfoChanged(java.lang.String FriendshipInfo);
}
