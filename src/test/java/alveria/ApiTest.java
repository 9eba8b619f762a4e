package alveria;

import static alveria.Alveria.*;
import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.*;

/** A test for each part of the API, each with users of its own. */
class ApiTest {
    String run = Long.toString(System.nanoTime(), 36), alice = "alice" + run, bob = "bob" + run, g = "g" + run, hi = createTextMessage("hi", "op");

    @BeforeEach
    void users() throws Exception {
        init("");
        as(bob);
        as(alice);
        call(r -> createGroup(r, "op", j("{'groupID':'" + g + "','groupName':'team'}"), j("[{'userID':'" + bob + "'}]")));
    }

    String send(String text, String to, String group) throws Exception {
        return call(r -> sendMessage(r, "op", createTextAtMessage(text, j("['AtAllTag']"), "", "", "op"), to, group, ""));
    }

    String history(String peer) throws Exception {
        return call(r -> getHistoryMessageList(r, "op", j("{'userID':'" + peer + "','count':50}")));
    }

    @Test
    void messages() throws Exception {
        assertEquals(0, peer(bob, "t" + bob, alice));
        assertTrue(await("onRecvNewMessage").contains("hello from " + bob));
        Path f = Files.writeString(Files.createTempFile("doc", ""), "x".repeat(200_000));
        Result sent = new Result();
        sendMessage(sent, "op", createFileMessageFromFullPath(f.toString(), "op", "doc"), bob, "", "");
        assertEquals("200000", redis("STRLEN", sent.get().replaceAll(".*redis://[^/]*/([^\"]*).*", "$1")));
        assertEquals(100, sent.progress.get(sent.progress.size() - 1));
        send("second", bob, "");
        String page = call(r -> getAdvancedHistoryMessageList(r, "op", j("{'userID':'" + bob + "','count':2}")));
        assertTrue(page.matches(j(".*'isEnd':false.*second.*doc.*")), page);
        assertEquals(1001, fails(r -> sendMessage(r, "op", "{bad", bob, "", "")));
        assertEquals(1001, fails(r -> sendMessageNotOss(r, "op", createFileMessageFromFullPath(f.toString(), "op", "d"), bob, "", "")));
    }

    @Test
    void afterSending() throws Exception {
        String oops = send("oops", bob, ""), keep = send("keep", bob, ""), drop = send("drop", bob, ""), like = send("like", "", g);
        assertTrue(call(r -> revokeMessage(r, "op", oops)).contains(j("'revokerID':'" + alice)));
        call(r -> deleteMessageFromLocalStorage(r, "op", drop));
        call(r -> insertSingleMessageToLocalStorage(r, "op", bob, alice, createTextMessage("note", "op")));
        assertTrue(history(bob).matches(".*note.*keep.*") && !history(bob).matches(".*(drop|oops).*"));
        init("other device");
        as(alice);
        call(r -> deleteMessageFromLocalAndSvr(r, "op", keep));
        init("");
        as(alice);
        assertFalse(history(bob).contains("keep"));
        String id = like.replaceAll(j(".*'clientMsgID':'([^']*)'.*"), "$1");
        call(r -> modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g));
        assertEquals(1001, fails(r -> modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g)));
        as(bob);
        assertEquals(1006, fails(r -> revokeMessage(r, "op", keep)));
        assertTrue(call(r -> modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g)).contains(j("'counter':2")));
        call(r -> markC2CMessageAsRead(r, "op", alice, "[]"));
        assertTrue(history(alice).contains(j("'readBy':{'" + bob)));
        call(r -> typingStatusUpdate(r, "op", bob, "typing..."));
        assertTrue(await("onRecvNewMessage").contains("typing..."));
    }

    @Test
    void conversations() throws Exception {
        send("one", bob, "");
        send("two", "", g);
        as(bob);
        String chat = getConversationIDBySessionType(alice, 1);
        assertEquals("2", call(r -> getTotalUnreadMsgCount(r, "op")));
        assertTrue(call(r -> getAllConversationList(r, "op")).matches(j("\\[\\{'conversationID':'sg_.*'groupAtType':2.*'" + chat + "'.*")));
        call(r -> pinConversation(r, "op", chat, true));
        call(r -> setConversationRecvMessageOpt(r, "op", chat, 1));
        assertEquals("1", await("onTotalUnreadMessageCountChanged"));
        call(r -> setOneConversationPrivateChat(r, "op", chat, true));
        call(r -> setOneConversationBurnDuration(r, "op", chat, 0));
        send("read and burnt", alice, "");
        as(alice);
        call(r -> markMessageAsReadByConID(r, "op", chat, "[]"));
        assertFalse(history(bob).contains("burnt"));
        call(r -> deleteConversation(r, "op", chat));
        assertFalse(call(r -> getAllConversationList(r, "op")).contains(chat));
        assertEquals(1005, fails(r -> pinConversation(r, "op", "si_nobody_x", true)));
    }

    @Test
    void friends() throws Exception {
        call(r -> setSelfInfo(r, "op", j("{'nickname':'Alice'}")));
        assertTrue(await("onSelfInfoUpdated").contains("Alice"));
        call(r -> addFriend(r, "op", j("{'toUserID':'" + bob + "','reqMsg':'hi'}")));
        as(bob);
        call(r -> acceptFriendApplication(r, "op", j("{'toUserID':'" + alice + "'}")));
        assertTrue(await("onFriendAdded").contains(alice));
        call(r -> setFriendRemark(r, "op", j("{'toUserID':'" + alice + "','remark':'sis'}")));
        assertTrue(call(r -> searchFriends(r, "op", j("{'keywordList':['si'],'isSearchRemark':true}"))).contains(j("'nickname':'Alice'")));
        call(r -> addBlack(r, "op", alice));
        as(alice);
        assertEquals(1007, fails(r -> sendMessage(r, "op", hi, bob, "", "")));
        as(bob);
        call(r -> removeBlack(r, "op", alice));
        call(r -> deleteFriend(r, "op", alice));
        assertEquals(j("[{'result':0,'userID':'" + alice + "'}]"), call(r -> checkFriend(r, "op", j("['" + alice + "']"))));
    }

    @Test
    void groups() throws Exception {
        String carol = "carol" + run;
        as(carol);
        call(r -> joinGroup(r, "op", g, "", 3));
        as(alice);
        call(r -> setGroupMemberRoleLevel(r, "op", g, bob, 60));
        call(r -> changeGroupMemberMute(r, "op", g, carol, 60));
        call(r -> setGroupVerification(r, "op", g, 1));
        as(carol);
        assertEquals(1007, fails(r -> sendMessage(r, "op", hi, "", g, "")));
        assertEquals(1006, fails(r -> kickGroupMember(r, "op", g, "", j("['" + bob + "']"))));
        call(r -> quitGroup(r, "op", g));
        call(r -> joinGroup(r, "op", g, "again", 3));
        as(bob);
        assertEquals(1005, fails(r -> acceptGroupApplication(r, "op", g, alice, "")));
        call(r -> acceptGroupApplication(r, "op", g, carol, "ok"));
        assertTrue(call(r -> getGroupMemberList(r, "op", g, 3, 0, 9)).matches(j("\\[\\{[^{]*'" + carol + "'[^{]*}]")));
        call(r -> changeGroupMute(r, "op", g, true));
        call(r -> sendMessage(r, "op", hi, "", g, ""));
        as(carol);
        assertEquals(1007, fails(r -> sendMessage(r, "op", hi, "", g, "")));
        as(alice);
        call(r -> transferGroupOwner(r, "op", g, bob));
        assertTrue(call(r -> getGroupsInfo(r, "op", j("['" + g + "']"))).contains(j("'ownerUserID':'" + bob)));
    }

    @Test
    void organization() throws Exception {
        redis("SET", "dept:r" + run, j("{'departmentID':'r" + run + "','name':'Company'}"));
        redis("SET", "dept:d" + run, j("{'departmentID':'d" + run + "','parentID':'r" + run + "'}"));
        redis("HSET", "deptmember:d" + run, alice, j("{'userID':'" + alice + "','position':'lead" + run + "'}"));
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnOrganizationUpdated'}"));
        await("onOrganizationUpdated");
        assertTrue(call(r -> getSubDepartment(r, "op", "r" + run, 0, 9)).contains(j("'memberNum':1")));
        assertTrue(call(r -> searchOrganization(r, "op", "lead" + run, 0, 9)).contains(alice));
        assertEquals(1005, fails(r -> getDepartmentInfo(r, "op", "nowhere")));
        redis("RPUSH", "wm:" + alice, "1", "2");
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvNewNotification'}"));
        await("onRecvNewNotification");
        assertEquals("[2]", call(r -> getWorkMomentsNotification(r, "op", 0, 1)));
        assertEquals(j("{'unreadCount':1}"), call(r -> getWorkMomentsUnReadCount(r, "op")));
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvCustomBusinessMessage','d':'order 42'}"));
        assertEquals("order 42", await("onRecvCustomBusinessMessage"));
    }

    String room(String reply) { return j("{'roomID':'" + reply.replaceAll(j(".*'roomID':'([^']*)'.*"), "$1") + "'}"); }

    @Test
    void signaling() throws Exception {
        String call = room(call(r -> signalingInvite(r, "op", j("{'invitation':{'inviteeUserIDList':['" + bob + "'],'timeout':1}}"))));
        assertTrue(await("onInvitationTimeout").contains(bob));
        as(bob);
        assertTrue(call(r -> signalingAccept(r, "op", call)).contains("token"));
        call(r -> signalingHungUp(r, "op", call));
        assertEquals(1005, fails(r -> signalingGetTokenByRoomID(r, "op", call)));
        String meeting = room(call(r -> signalingCreateMeeting(r, "op", j("{'meetingName':'plan','inviteeUserIDList':['" + alice + "']}"))));
        as(alice);
        call(r -> signalingJoinMeeting(r, "op", meeting));
        assertTrue(call(r -> signalingGetMeetings(r, "op")).contains("plan"));
        assertEquals(1006, fails(r -> signalingCloseRoom(r, "op", meeting)));
        as(bob);
        call(r -> signalingCloseRoom(r, "op", meeting));
        assertEquals(j("{'meetingInfoList':[]}"), call(r -> signalingGetMeetings(r, "op")));
    }
}
