// Package branovo declares the callbacks and listeners that the app hands to the core.
package branovo

type Base interface {
	OnError(errCode int32, errMsg string)
	OnSuccess(data string)
}

type SendMsgCallBack interface {
	OnError(errCode int32, errMsg string)
	OnProgress(progress int64)
	OnSuccess(message string)
}

type OnAdvancedMsgListener interface {
	OnNewRecvMessageRevoked(messageRevoked string)
	OnRecvC2CReadReceipt(msgReceiptList string)
	OnRecvGroupReadReceipt(groupMsgReceiptList string)
	OnRecvMessageRevoked(msgId string)
	OnRecvNewMessage(message string)
}

type OnBatchMsgListener interface {
	OnRecvNewMessages(messageList string)
}

type OnConnListener interface {
	OnConnectFailed(errCode int32, errMsg string)
	OnConnectSuccess()
	OnConnecting()
	OnKickedOffline()
	OnUserTokenExpired()
}

type OnConversationListener interface {
	OnConversationChanged(conversationList string)
	OnNewConversation(conversationList string)
	OnSyncServerFailed()
	OnSyncServerFinish()
	OnSyncServerStart()
	OnTotalUnreadMessageCountChanged(totalUnreadCount int32)
}

type OnCustomBusinessListener interface {
	OnRecvCustomBusinessMessage(businessMessage string)
}

type OnFriendshipListener interface {
	OnBlackAdded(Blacklist string)
	OnBlackDeleted(Blacklist string)
	OnFriendAdded(FriendshipInfo string)
	OnFriendApplicationAccepted(friendApplication string)
	OnFriendApplicationAdded(friendApplication string)
	OnFriendApplicationDeleted(friendApplication string)
	OnFriendApplicationRejected(friendApplication string)
	OnFriendDeleted(FriendshipInfo string)
	OnFriendInfoChanged(FriendshipInfo string)
}

type OnGroupListener interface {
	OnGroupApplicationAccepted(groupApplication string)
	OnGroupApplicationAdded(groupApplication string)
	OnGroupApplicationDeleted(groupApplication string)
	OnGroupApplicationRejected(groupApplication string)
	OnGroupInfoChanged(groupInfo string)
	OnGroupMemberAdded(groupMemberInfo string)
	OnGroupMemberDeleted(groupMemberInfo string)
	OnGroupMemberInfoChanged(groupMemberInfo string)
	OnJoinedGroupAdded(groupInfo string)
	OnJoinedGroupDeleted(groupInfo string)
}

type OnOrganizationListener interface {
	OnOrganizationUpdated()
}

type OnSignalingListener interface {
	OnInviteeAccepted(invitationListOnSuccIn string)
	OnInviteeRejected(invitationListOnSuccIn string)
	OnInvitationTimeout(invitationListOnSuccIn string)
	OnReceiveNewInvitation(invitationListOnSuccIn string)
	OnInvitationCancelled(invitationListOnSuccIn string)
	OnHangUp(invitationListOnSuccIn string)
	OnInviteeAcceptedByOtherDevice(invitationListOnSuccIn string)
	OnInviteeRejectedByOtherDevice(invitationListOnSuccIn string)
	OnReceiveCustomSignal(invitationListOnSuccIn string)
	OnStreamChange(invitationListOnSuccIn string)
	OnRoomParticipantConnected(invitationListOnSuccIn string)
	OnRoomParticipantDisconnected(invitationListOnSuccIn string)
}

type OnUserListener interface {
	OnSelfInfoUpdated(userInfo string)
}

type OnWorkMomentsListener interface {
	OnRecvNewNotification()
}
