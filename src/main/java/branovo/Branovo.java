/*
 * Bridges the branovo listener interfaces to native code through JNI and go.Seq. Loading the class
 * runs Seq.touch() and then the native _init(), so Seq is set up before this package's natives are
 * used. Each private nested proxy wraps one native-side object named by an int refnum: the
 * constructor registers the pair with Seq, incRefnum adds a reference whenever the proxy's number
 * is handed back, and every interface method is native. Calling a proxy method therefore forwards
 * the event and its arguments straight across JNI, and no proxy keeps any other state.
 */
package branovo;

import go.Seq;

/**
 * Abstract, with a private constructor, so the class is only a holder for its static initializer,
 * touch() and the nested proxies; Seq.touch() must run before _init(), which the static block's
 * order ensures.
 */
public abstract class Branovo {
	static { Seq.touch(); _init(); }
	
	/**
	 * Blocks construction, including from subclasses, since nothing here needs an instance.
	 */
	private Branovo() {}

	// Calling this triggers the static initializer.
	public static void touch() {}
	
	/**
	 * Implemented natively and called once, from the static initializer when the class loads.
	 */
	private static native void _init();


        /**
         * Proxies Base: success and error results are passed to the native object with refnum,
         * errCode and strings left as given.
         */
        private static final class proxyBase implements Seq.Proxy, Base {
                /**
                 * Fixed for the proxy's lifetime; it is the key given to Seq both when tracking
                 * and when counting references.
                 */
                private final int refnum;

        /**
         * Each call adds one reference for refnum in Seq and returns that same number, so the
         * caller can pass it to native code; calling it twice adds two references.
         */
        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                /**
                 * Stores refnum before registering, so Seq sees the proxy already tied to its
                 * number.
                 */
                proxyBase(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                /**
                 * Both arguments go to native code unchanged; nothing here checks errCode or a
                 * null errMsg.
                 */
                @Override public native void onError(int errCode, String errMsg);
        @Override public native void onSuccess(String data);
        }

        /**
         * Proxies OnAdvancedMsgListener; every message event carries one string payload, passed
         * through unchanged.
         */
        private static final class proxyOnAdvancedMsgListener implements Seq.Proxy, OnAdvancedMsgListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnAdvancedMsgListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onNewRecvMessageRevoked(String messageRevoked);
        @Override public native void onRecvC2CReadReceipt(String msgReceiptList);
        @Override public native void onRecvGroupReadReceipt(String groupMsgReceiptList);
        @Override public native void onRecvMessageRevoked(String msgId);
        @Override public native void onRecvNewMessage(String message);
        }

        /**
         * Proxies OnBatchMsgListener, whose only event delivers a whole message list as one
         * string.
         */
        private static final class proxyOnBatchMsgListener implements Seq.Proxy, OnBatchMsgListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnBatchMsgListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onRecvNewMessages(String messageList);
        }

        /**
         * Proxies OnConnListener; only onConnectFailed carries data, the other four connection
         * events have no arguments.
         */
        private static final class proxyOnConnListener implements Seq.Proxy, OnConnListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnConnListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                /**
                 * The error code and message are forwarded exactly as the caller passes them.
                 */
                @Override public native void onConnectFailed(int errCode, String errMsg);
        @Override public native void onConnectSuccess();
        @Override public native void onConnecting();
        @Override public native void onKickedOffline();
        @Override public native void onUserTokenExpired();
        }

        /**
         * Proxies OnConversationListener, mixing string payloads, argument-less sync-state events
         * and one int count.
         */
        private static final class proxyOnConversationListener implements Seq.Proxy, OnConversationListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnConversationListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onConversationChanged(String conversationList);
        @Override public native void onNewConversation(String conversationList);
        @Override public native void onSyncServerFailed();
        @Override public native void onSyncServerFinish();
        @Override public native void onSyncServerStart();
        /**
         * The unread total crosses JNI as a Java int, so it is limited to the int range.
         */
        @Override public native void onTotalUnreadMessageCountChanged(int totalUnreadCount);
        }

        /**
         * Proxies OnCustomBusinessListener with its single string event.
         */
        private static final class proxyOnCustomBusinessListener implements Seq.Proxy, OnCustomBusinessListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnCustomBusinessListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onRecvCustomBusinessMessage(String businessMessage);
        }

        /**
         * Proxies OnFriendshipListener; each of its nine events passes one string to native code.
         */
        private static final class proxyOnFriendshipListener implements Seq.Proxy, OnFriendshipListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnFriendshipListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                /**
                 * Parameter names here differ in case from the others, but only the positional
                 * argument reaches native code.
                 */
                @Override public native void onBlackAdded(String Blacklist);
        @Override public native void onBlackDeleted(String Blacklist);
        @Override public native void onFriendAdded(String FriendshipInfo);
        @Override public native void onFriendApplicationAccepted(String friendApplication);
        @Override public native void onFriendApplicationAdded(String friendApplication);
        @Override public native void onFriendApplicationDeleted(String friendApplication);
        @Override public native void onFriendApplicationRejected(String friendApplication);
        @Override public native void onFriendDeleted(String FriendshipInfo);
        @Override public native void onFriendInfoChanged(String FriendshipInfo);
        }

        /**
         * Proxies OnGroupListener; all ten group, member and application events carry one string
         * each.
         */
        private static final class proxyOnGroupListener implements Seq.Proxy, OnGroupListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnGroupListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onGroupApplicationAccepted(String groupApplication);
        @Override public native void onGroupApplicationAdded(String groupApplication);
        @Override public native void onGroupApplicationDeleted(String groupApplication);
        @Override public native void onGroupApplicationRejected(String groupApplication);
        @Override public native void onGroupInfoChanged(String groupInfo);
        @Override public native void onGroupMemberAdded(String groupMemberInfo);
        @Override public native void onGroupMemberDeleted(String groupMemberInfo);
        @Override public native void onGroupMemberInfoChanged(String groupMemberInfo);
        @Override public native void onJoinedGroupAdded(String groupInfo);
        @Override public native void onJoinedGroupDeleted(String groupInfo);
        }

        /**
         * Proxies OnOrganizationListener, whose one event has no payload.
         */
        private static final class proxyOnOrganizationListener implements Seq.Proxy, OnOrganizationListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnOrganizationListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onOrganizationUpdated();
        }

        /**
         * Proxies OnSignalingListener; all twelve events pass a string under the same parameter
         * name, whatever the event.
         */
        private static final class proxyOnSignalingListener implements Seq.Proxy, OnSignalingListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnSignalingListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onInviteeAccepted(String invitationListOnSuccIn);
        @Override public native void onInviteeRejected(String invitationListOnSuccIn);
        @Override public native void onInvitationTimeout(String invitationListOnSuccIn);
        @Override public native void onReceiveNewInvitation(String invitationListOnSuccIn);
        @Override public native void onInvitationCancelled(String invitationListOnSuccIn);
        @Override public native void onHangUp(String invitationListOnSuccIn);
        @Override public native void onInviteeAcceptedByOtherDevice(String invitationListOnSuccIn);
        @Override public native void onInviteeRejectedByOtherDevice(String invitationListOnSuccIn);
        @Override public native void onReceiveCustomSignal(String invitationListOnSuccIn);
        @Override public native void onStreamChange(String invitationListOnSuccIn);
        @Override public native void onRoomParticipantConnected(String invitationListOnSuccIn);
        @Override public native void onRoomParticipantDisconnected(String invitationListOnSuccIn);
        }

        /**
         * Proxies OnUserListener, forwarding a single user-info string.
         */
        private static final class proxyOnUserListener implements Seq.Proxy, OnUserListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnUserListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onSelfInfoUpdated(String userInfo);
        }

        /**
         * Proxies OnWorkMomentsListener, whose one event has no arguments.
         */
        private static final class proxyOnWorkMomentsListener implements Seq.Proxy, OnWorkMomentsListener {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxyOnWorkMomentsListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onRecvNewNotification();
        }

        /**
         * Proxies SendMsgCallBack: unlike proxyBase it also reports progress during a send.
         */
        private static final class proxySendMsgCallBack implements Seq.Proxy, SendMsgCallBack {
                private final int refnum;

        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }
                
                proxySendMsgCallBack(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
                @Override public native void onError(int errCode, String errMsg);
        /**
         * Progress is a long, so values past the int range cross JNI without truncation.
         */
        @Override public native void onProgress(long progress);
        /**
         * The sent message reaches native code as one string, in the same form as the other
         * payloads.
         */
        @Override public native void onSuccess(String message);
        }
}
