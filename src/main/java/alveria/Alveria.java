/*
 * Exposes a native messaging library to Java as one set of static methods, plus a small nested
 * wrapper class. Loading the class runs a static initializer that first initializes go.Seq and the
 * branovo package and then calls the native _init, so that setup comes before any native method
 * here is used. Most operations take a branovo Base callback and an operationID, return void, and
 * pass request data as Strings. The create…Message methods and a few getters return a value
 * directly instead. Listener setters register branovo listener objects, and proxyCaller holds a
 * reference number that Seq tracks.
 */
package alveria;

import go.Seq;

import branovo.Base;
import branovo.OnAdvancedMsgListener;
import branovo.OnBatchMsgListener;
import branovo.OnConnListener;
import branovo.OnConversationListener;
import branovo.OnCustomBusinessListener;
import branovo.OnFriendshipListener;
import branovo.OnGroupListener;
import branovo.OnOrganizationListener;
import branovo.OnSignalingListener;
import branovo.OnUserListener;
import branovo.OnWorkMomentsListener;
import branovo.Branovo;
import branovo.SendMsgCallBack;

/**
 * Every public operation is a static native method, and there are no static fields, so the Java
 * side keeps no state of its own and all data lives behind the native calls.
 */
public abstract class Alveria {
    static {
        // Forces go.Seq to initialize before anything else, because the binding that _init and
        // every native method depend on is set up through it.
        Seq.touch();
        // Initializes the branovo package, whose callback and listener types appear in the
        // signatures below, so those classes are ready before native code can refer to them.
        Branovo.touch();
        // Runs last, after both dependencies are initialized, and only once per class load, since
        // static initializers do not run again.
        _init();
    }
    
    private Alveria() {} // uninstantiable
    
    // touch is called from other bound classes to initialize this package
    public static void touch() {}
    
    /**
     * Private, so only the static initializer can start the package setup.
     */
    private static native void _init();
    
    /**
     * These two set and get pairs expose Exception values kept across the binding; unlike the
     * operations below, they take no callback or operation ID.
     */
    public static native void setErrNotSetCallback(Exception v);
    
    public static native Exception getErrNotSetCallback();
    
    public static native void setErrNotSetFunc(Exception v);
    
    public static native Exception getErrNotSetFunc();
    
    /**
     * The recurring shape starts here: a Base callback, then an operationID String, then the
     * request fields. With a void return, any outcome of such a call can only come back through
     * callback or as an exception.
     */
    public static native void acceptFriendApplication(Base callback, String operationID, String userIDHandleMsg);
    
    public static native void acceptGroupApplication(Base callback, String operationID, String groupID, String fromUserID, String handleMsg);
    
    public static native void addBlack(Base callback, String operationID, String callbackData);
    
    /**
     * Compound requests cross the binding as one String, as here, rather than as typed Java
     * objects, so the caller builds that String before the call.
     */
    public static native void addFriend(Base callback, String operationID, String userIDReqMsg);
    
    /**
     * Takes no callback, no operationID and no arguments, and returns void, so this call hands
     * nothing back to the caller; the other three reaction-extension methods have the same shape.
     */
    public static native void addMessageReactionExtensions();
    
    public static native void changeGroupMemberMute(Base callback, String operationID, String groupID, String userID, long mutedSeconds);
    
    public static native void changeGroupMute(Base callback, String operationID, String groupID, boolean isMute);
    
    /**
     * friendUserIDList, like every …List parameter in this class, is a single String, so a list
     * has to be encoded by the caller first.
     */
    public static native void checkFriend(Base callback, String operationID, String friendUserIDList);
    
    /**
     * The only method here that declares a checked exception. It takes no callback, so failure is
     * reported by throwing, and callers must catch Exception around it.
     */
    public static native void checkToken(String apiAddr, String userID, String token) throws Exception;
    
    public static native void clearC2CHistoryMessage(Base callback, String operationID, String userID);
    
    public static native void clearC2CHistoryMessageFromLocalAndSvr(Base callback, String operationID, String userID);
    
    public static native void clearGroupHistoryMessage(Base callback, String operationID, String groupID);
    
    public static native void clearGroupHistoryMessageFromLocalAndSvr(Base callback, String operationID, String groupID);
    
    public static native void clearWorkMomentsNotification(Base callback, String operationID);
    
    /**
     * The create…Message methods build a message and return it as a String right away, with no
     * callback. That result has the same type as the message parameter of sendMessage,
     * revokeMessage and the delete methods.
     */
    public static native String createAdvancedQuoteMessage(String text, String message, String messageEntityList, String atUserIDList);
    
    public static native String createAdvancedTextMessage(String text, String messageEntityList, String atUserIDList);
    
    public static native String createCardMessage(String cardJSON, String operationID);
    
    public static native String createCustomMessage(String data, String extension, String description, String operationID);
    
    public static native String createFaceMessage(String name, long index, String data);
    
    public static native String createFileMessage(String filePath, String operationID, String fileName);
    
    public static native String createFileMessageByURL(String fileBaseInfo, String operationID);
    
    public static native String createFileMessageFromFullPath(String fullPath, String operationID, String fileName);
    
    public static native String createForwardMessage(String message, String operationID);
    
    public static native void createGroup(Base callback, String operationID, String groupReq, String callbackData);
    
    public static native String createImageMessage(String sendID, String operationID);
    
    public static native String createImageMessageByURL(String sendID, String recvID, String operationID, String sourcePicture);
    
    public static native String createImageMessageFromFullPath(String imageFullPath, String operationID);
    
    /**
     * Longitude comes before latitude. Both are doubles, so swapping them still compiles but sends
     * each value in the other's place.
     */
    public static native String createLocationMessage(String operationID, String description, double longitude, double latitude);
    
    public static native String createMergerMessage(String messageList, String title, String summaryList, String operationID);
    
    public static native String createQuoteMessage(String text, String message, String operationID);
    
    /**
     * Unlike its ByURL and FromFullPath siblings, this takes no operationID; duration is passed as
     * a long.
     */
    public static native String createSoundMessage(String soundPath, String sourceID, long duration);
    
    public static native String createSoundMessageByURL(String soundBaseInfo, String operationID);
    
    public static native String createSoundMessageFromFullPath(String soundPath, String operationID, long duration);
    
    public static native String createTextAtMessage(String text, String atUserIDList, String atUsersInfo, String message, String operationID);
    
    public static native String createTextMessage(String text, String operationID);
    
    /**
     * videoPath comes first and snapshotPath last, with duration between them. Both paths are
     * Strings, so the compiler cannot catch them in the wrong order.
     */
    public static native String createVideoMessage(String videoPath, String videoType, String operationID, long duration, String snapshotPath);
    
    public static native String createVideoMessageByURL(String videoBaseInfo, String operationID);
    
    public static native String createVideoMessageFromFullPath(String videoPath, String videoType, String operationID, long duration, String snapshotPath);
    
    public static native void deleteAllConversationFromLocal(Base callback, String operationID);
    
    public static native void deleteAllMsgFromLocal(Base callback, String operationID);
    
    public static native void deleteAllMsgFromLocalAndSvr(Base callback, String operationID);
    
    public static native void deleteConversation(Base callback, String operationID, String conversationID);
    
    public static native void deleteConversationFromLocalAndSvr(Base callback, String operationID, String conversationID);
    
    public static native void deleteFriend(Base callback, String operationID, String callbackData);
    
    public static native void deleteMessageFromLocalAndSvr(Base callback, String operationID, String message);
    
    public static native void deleteMessageFromLocalStorage(Base callback, String operationID, String message);
    
    public static native void deleteMessageReactionExtensions();
    
    public static native void dismissGroup(Base callback, String operationID, String groupID);
    
    public static native void findMessageList(Base callback, String operationID, String data);
    
    public static native void getAdvancedHistoryMessageList(Base callback, String operationID, String data);
    
    public static native void getAllConversationList(Base callback, String operationID);
    
    /**
     * Returns its String directly rather than through a callback, as do getLoginStatus,
     * getLoginUser, sdkVersion and getConversationIDBySessionType.
     */
    public static native String getAtAllTag();
    
    public static native void getBlackList(Base callback, String operationID);
    
    /**
     * Returns the ID directly from sourceID and a long sessionType. getOneConversation takes the
     * same pair in reverse order, sessionType before sourceID.
     */
    public static native String getConversationIDBySessionType(String sourceID, long sessionType);
    
    /**
     * offset and count are longs here and in the department, work-moments and organization
     * queries, but ints in the group-member queries, so forwarding values between them needs
     * casts.
     */
    public static native void getConversationListSplit(Base callback, String operationID, long offset, long count);
    
    public static native void getConversationRecvMessageOpt(Base callback, String operationID, String conversationIDList);
    
    public static native void getDepartmentInfo(Base callback, String operationID, String departmentID);
    
    public static native void getDepartmentMember(Base callback, String operationID, String departmentID, long offset, long count);
    
    public static native void getDepartmentMemberAndSubDepartment(Base callback, String operationID, String departmentID);
    
    public static native void getDesignatedFriendsInfo(Base callback, String operationID, String userIDList);
    
    public static native void getFriendList(Base callback, String operationID);
    
    /**
     * filter comes before the int paging pair offset, count; all three are ints, so swapping them
     * compiles.
     */
    public static native void getGroupMemberList(Base callback, String operationID, String groupID, int filter, int offset, int count);
    
    /**
     * Extends the int offset and count paging with a join-time window given as two longs and a
     * userIDList String.
     */
    public static native void getGroupMemberListByJoinTimeFilter(Base callback, String operationID, String groupID, int offset, int count, long joinTimeBegin, long joinTimeEnd, String userIDList);
    
    public static native void getGroupMemberOwnerAndAdmin(Base callback, String operationID, String groupID);
    
    public static native void getGroupMembersInfo(Base callback, String operationID, String groupID, String memberList);
    
    public static native void getGroupsInfo(Base callback, String operationID, String groupIDList);
    
    public static native void getHistoryMessageList(Base callback, String operationID, String data);
    
    public static native void getHistoryMessageListReverse(Base callback, String operationID, String data);
    
    public static native void getJoinedGroupList(Base callback, String operationID);
    
    public static native int getLoginStatus();
    
    public static native String getLoginUser();
    
    public static native void getMessageListReactionExtensions();
    
    public static native void getMultipleConversation(Base callback, String operationID, String conversationIDList);
    
    public static native void getOneConversation(Base callback, String operationID, long sessionType, String sourceID);
    
    public static native void getParentDepartmentList(Base callback, String operationID, String departmentID);
    
    public static native void getRecvFriendApplicationList(Base callback, String operationID);
    
    public static native void getRecvGroupApplicationList(Base callback, String operationID);
    
    public static native void getSelfUserInfo(Base callback, String operationID);
    
    public static native void getSendFriendApplicationList(Base callback, String operationID);
    
    public static native void getSendGroupApplicationList(Base callback, String operationID);
    
    public static native void getSubDepartment(Base callback, String operationID, String departmentID, long offset, long count);
    
    public static native void getTotalUnreadMsgCount(Base callback, String operationID);
    
    public static native void getUserInDepartment(Base callback, String operationID, String userID);
    
    public static native void getUsersInfo(Base callback, String operationID, String userIDList);
    
    public static native void getWorkMomentsNotification(Base callback, String operationID, long offset, long count);
    
    public static native void getWorkMomentsUnReadCount(Base callback, String operationID);
    
    /**
     * Takes the connection listener and a config String and returns a boolean directly. It has no
     * Base callback, so its result is read from the return value.
     */
    public static native boolean initSDK(OnConnListener listener, String operationID, String config);
    
    public static native void insertGroupMessageToLocalStorage(Base callback, String operationID, String groupID, String sendID, String message);
    
    public static native void insertSingleMessageToLocalStorage(Base callback, String operationID, String recvID, String sendID, String message);
    
    public static native void inviteUserToGroup(Base callback, String operationID, String groupID, String reason, String userIDList);
    
    public static native void joinGroup(Base callback, String operationID, String groupID, String reqMsg, int joinSource);
    
    public static native void kickGroupMember(Base callback, String operationID, String groupID, String reason, String userIDList);
    
    /**
     * uid and token go in as plain Strings. checkToken takes the same kind of pair plus an API
     * address but reports by throwing instead of through a callback.
     */
    public static native void login(Base callback, String operationID, String uid, String token);
    
    public static native void logout(Base callback, String operationID);
    
    public static native void markC2CMessageAsRead(Base callback, String operationID, String userID, String msgIDList);
    
    public static native void markGroupMessageAsRead(Base callback, String operationID, String groupID, String msgIDList);
    
    public static native void markGroupMessageHasRead(Base callback, String operationID, String groupID);
    
    public static native void markMessageAsReadByConID(Base callback, String operationID, String conversationID, String msgIDList);
    
    /**
     * actionType is an int, while sameActionType and reactionType are longs. Passing a long where
     * the int goes fails to compile, but swapping the two longs compiles without warning.
     */
    public static native void modifyGroupMessageReaction(Base callback, String operationID, int actionType, long sameActionType, long reactionType, String protoData, String conversationID);
    
    public static native void newRevokeMessage(Base callback, String operationID, String data);
    
    public static native void pinConversation(Base callback, String operationID, String conversationID, boolean isPinned);
    
    public static native void quitGroup(Base callback, String operationID, String groupID);
    
    public static native void refuseFriendApplication(Base callback, String operationID, String userIDHandleMsg);
    
    public static native void refuseGroupApplication(Base callback, String operationID, String groupID, String fromUserID, String handleMsg);
    
    public static native void removeBlack(Base callback, String operationID, String callbackData);
    
    public static native void resetConversationGroupAtType(Base callback, String operationID, String conversationID);
    
    public static native void revokeMessage(Base callback, String operationID, String message);
    
    public static native String sdkVersion();
    
    public static native void searchFriends(Base callback, String operationID, String searchFriendsParam);
    
    public static native void searchGroupMembers(Base callback, String operationID, String searchParam);
    
    public static native void searchGroups(Base callback, String operationID, String searchGroupParam);
    
    public static native void searchLocalMessages(Base callback, String operationID, String searchParam);
    
    public static native void searchOrganization(Base callback, String operationID, String key, long offset, long count);
    
    /**
     * Reports through a SendMsgCallBack rather than Base. recvID and groupID are adjacent Strings,
     * so their order has to be kept by hand.
     */
    public static native void sendMessage(SendMsgCallBack callback, String operationID, String message, String recvID, String groupID, String offlinePushInfo);
    
    /**
     * Has exactly the same signature as sendMessage, so a call can switch between the two by
     * changing only the method name.
     */
    public static native void sendMessageNotOss(SendMsgCallBack callback, String operationID, String message, String recvID, String groupID, String offlinePushInfo);
    
    /**
     * Listener setters take types from branovo, whose classes the static block has
     * already touched.
     */
    public static native void setAdvancedMsgListener(OnAdvancedMsgListener listener);
    
    public static native void setAppBackgroundStatus(Base callback, String operationID, boolean isBackground);
    
    public static native void setAppBadge(Base callback, String operationID, int appUnreadCount);
    
    /**
     * Each listener setter takes a single branovo listener object and returns void, with no
     * callback or operationID.
     */
    public static native void setBatchMsgListener(OnBatchMsgListener listener);
    
    public static native void setConversationDraft(Base callback, String operationID, String conversationID, String draftText);
    
    public static native void setConversationListener(OnConversationListener listener);
    
    public static native void setConversationRecvMessageOpt(Base callback, String operationID, String conversationID, long status);
    
    public static native void setCustomBusinessListener(OnCustomBusinessListener listener);
    
    public static native void setFriendListener(OnFriendshipListener listener);
    
    public static native void setFriendRemark(Base callback, String operationID, String callbackData);
    
    public static native void setGlobalRecvMessageOpt(Base callback, String operationID, long opt);
    
    public static native void setGroupApplyMemberFriend(Base callback, String operationID, String groupID, int rule);
    
    public static native void setGroupInfo(Base callback, String operationID, String groupInfo, String groupID);
    
    public static native void setGroupListener(OnGroupListener listener);
    
    public static native void setGroupLookMemberInfo(Base callback, String operationID, String groupID, int rule);
    
    public static native void setGroupMemberNickname(Base callback, String operationID, String groupID, String userID, String groupMemberNickname);
    
    public static native void setGroupMemberRoleLevel(Base callback, String operationID, String groupID, String userID, long roleLevel);
    
    public static native void setGroupVerification(Base callback, String operationID, String groupID, int verification);
    
    public static native void setHeartbeatInterval(long sec);
    
    public static native void setMessageReactionExtensions();
    
    /**
     * burnDuration is an int, while the receive-option setters next to it take a long status, so
     * values moved between them need care with types.
     */
    public static native void setOneConversationBurnDuration(Base callback, String operationID, String conversationID, int burnDuration);
    
    public static native void setOneConversationPrivateChat(Base callback, String operationID, String conversationID, boolean isPrivate);
    
    public static native void setOneConversationRecvMessageOpt(Base callback, String operationID, String conversationID, long status);
    
    public static native void setOrganizationListener(OnOrganizationListener listener);
    
    public static native void setSelfInfo(Base callback, String operationID, String userInfo);
    
    /**
     * Both signaling setters accept the same OnSignalingListener type, here named callback, so one
     * object fits either.
     */
    public static native void setSignalingListener(OnSignalingListener callback);
    
    public static native void setSignalingListenerForService(OnSignalingListener callback);
    
    public static native void setUserListener(OnUserListener listener);
    
    public static native void setWorkMomentsListener(OnWorkMomentsListener listener);
    
    public static native void signalingAccept(Base callback, String operationID, String inviteReq);
    
    public static native void signalingCancel(Base callback, String operationID, String inviteReq);
    
    public static native void signalingCloseRoom(Base callback, String operationID, String closeReq);
    
    public static native void signalingCreateMeeting(Base callback, String operationID, String createReq);
    
    public static native void signalingGetMeetings(Base callback, String operationID);
    
    public static native void signalingGetRoomByGroupID(Base callback, String operationID, String req);
    
    public static native void signalingGetTokenByRoomID(Base callback, String operationID, String req);
    
    public static native void signalingHungUp(Base callback, String operationID, String inviteReq);
    
    public static native void signalingInvite(Base callback, String operationID, String inviteReq);
    
    public static native void signalingInviteInGroup(Base callback, String operationID, String inviteReq);
    
    public static native void signalingJoinMeeting(Base callback, String operationID, String req);
    
    /**
     * Two booleans in a row, isMixer then isJson; swapping them compiles, so the order must be
     * kept by hand.
     */
    public static native void signalingOperateStream(Base callback, String operationID, String operateStream, String streamID, String type, boolean isMixer, boolean isJson);
    
    public static native void signalingReject(Base callback, String operationID, String inviteReq);
    
    /**
     * The only signaling call with two request Strings, customReq followed by invite.
     */
    public static native void signalingSendCustomSignal(Base callback, String operationID, String customReq, String invite);
    
    public static native void signalingUpdateMeetingInfo(Base callback, String operationID, String updateReq);
    
    public static native void transferGroupOwner(Base callback, String operationID, String groupID, String newOwnerUserID);
    
    public static native void typingStatusUpdate(Base callback, String operationID, String recvID, String msgTip);
    
    public static native void updateFcmToken(Base callback, String operationID, String fcmToken);
    
    /**
     * Like sendMessage, this reports through SendMsgCallBack rather than Base.
     */
    public static native void uploadFile(SendMsgCallBack callback, String operationID, String fileBaseInfo);
    
    /**
     * The only method here that both takes a Base callback and returns a value, a String,
     * directly.
     */
    public static native String uploadImage(Base callback, String operationID, String filePath, String token, String obj);
    
    public static native void wakeUp(Base callback, String operationID);
    
    /**
     * Wraps an object from the other side of the binding as a Caller. It is built only from a
     * reference number, and Seq tracks each instance under that number.
     */
    private static final class proxyCaller implements Seq.Proxy, Caller {
        /**
         * Names the referenced object across the binding; it is final so the wrapper keeps
         * pointing at the same object for its whole life.
         */
        private final int refnum;
        
        /**
         * Registers one more reference to the object with Seq before returning the number, so each
         * handoff of this wrapper back across the binding is counted.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        /**
         * Receives a number assigned elsewhere, and trackGoRef ties this Java object to it so Seq
         * can manage the reference together with the wrapper.
         */
        proxyCaller(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
    }
}
