/*
 * Ten group callbacks, each handed one String, covering applications, group info, members and
 * joined groups; ApiTest.groups drives mute, verification, quit, join and accept without awaiting
 * any of them.
 */
package branovo;

/**
  group event listener
 */
public interface OnGroupListener {
    void onGroupApplicationAccepted(java.lang.String groupApplication);

    void onGroupApplicationAdded(java.lang.String groupApplication);

    void onGroupApplicationDeleted(java.lang.String groupApplication);

    void onGroupApplicationRejected(java.lang.String groupApplication);

    void onGroupInfoChanged(java.lang.String groupInfo);

    void onGroupMemberAdded(java.lang.String groupMemberInfo);

    void onGroupMemberDeleted(java.lang.String groupMemberInfo);

    void onGroupMemberInfoChanged(java.lang.String groupMemberInfo);

    void onJoinedGroupAdded(java.lang.String groupInfo);

    void onJoinedGroupDeleted(java.lang.String groupInfo);
}
