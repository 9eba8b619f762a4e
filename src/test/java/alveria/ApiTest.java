package alveria;

import static alveria.Alveria.*;
import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.*;

/** A test for each part of the API, each with users of its own. */
class ApiTest {
    String run = "" + System.nanoTime(), alice = "alice" + run, bob = "bob" + run, g = "g" + run, hi = createTextMessage("hi", "op");

    @BeforeEach
    void users() throws Exception {
        init("");
        as(bob);
        as(alice);
        call(r -> createGroup(r, "op", j("{'groupID':'" + g + "'}"), j("[{'userID':'" + bob + "'}]")));
    }

    String send(String text, String to, String group) throws Exception {
        return call(r -> sendMessage(r, "op", createTextAtMessage(text, j("['AtAllTag']"), "", "", "op"), to, group, ""));
    }

    String history(String peer) throws Exception {
        return call(r -> getHistoryMessageList(r, "op", j("{'userID':'" + peer + "','count':9}")));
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
        assertTrue(call(r -> getAdvancedHistoryMessageList(r, "op", j("{'userID':'" + bob + "','count':2}"))).matches(j(".*'isEnd':false.*second.*doc.*")));
        assertEquals(1001, fails(r -> sendMessage(r, "op", "{bad", bob, "", "")));
        assertEquals(1001, fails(r -> sendMessageNotOss(r, "op", createFileMessageFromFullPath(f.toString(), "op", "d"), bob, "", "")));
    }

    @Test
    void afterSending() throws Exception {
        String oops = send("oops", bob, ""), drop = send("drop", bob, ""), like = send("like", "", g), id = like.replaceAll(j(".*'clientMsgID':'([^']*)'.*"), "$1");
        call(r -> revokeMessage(r, "op", oops));
        call(r -> deleteMessageFromLocalStorage(r, "op", drop));
        call(r -> insertSingleMessageToLocalStorage(r, "op", bob, alice, createTextMessage("note", "op")));
        assertTrue(history(bob).matches(j(".*note.*'revokerID':'" + alice + ".*")) && !history(bob).contains("drop"));
        init("other device");
        as(alice);
        assertTrue(history(bob).contains("drop") && !history(bob).contains("note"));
        call(r -> modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g));
        assertEquals(1001, fails(r -> modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g)));
        as(bob);
        assertEquals(1006, fails(r -> revokeMessage(r, "op", like)));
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
        assertTrue(call(r -> getAllConversationList(r, "op")).matches(j("\\[\\{'conversationID':'sg_.*'groupAtType':2.*'" + chat + "'.*")));
        call(r -> pinConversation(r, "op", chat, true));
        call(r -> setConversationRecvMessageOpt(r, "op", chat, 1));
        assertEquals("1", await("onTotalUnreadMessageCountChanged"));
        call(r -> setOneConversationPrivateChat(r, "op", chat, true));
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
        call(r -> addFriend(r, "op", j("{'toUserID':'" + bob + "'}")));
        as(bob);
        call(r -> acceptFriendApplication(r, "op", j("{'toUserID':'" + alice + "'}")));
        assertTrue(await("onFriendAdded").contains("Alice"));
        assertEquals(1005, fails(r -> acceptFriendApplication(r, "op", j("{'toUserID':'" + alice + "'}"))));
        call(r -> setFriendRemark(r, "op", j("{'toUserID':'" + alice + "','remark':'sis'}")));
        assertTrue(call(r -> searchFriends(r, "op", j("{'keywordList':['si'],'isSearchRemark':true}"))).contains(alice));
        call(r -> addBlack(r, "op", alice));
        as(alice);
        assertEquals(1007, fails(r -> sendMessage(r, "op", hi, bob, "", "")));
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
        call(r -> acceptGroupApplication(r, "op", g, carol, "ok"));
        assertTrue(call(r -> getGroupMemberList(r, "op", g, 3, 0, 9)).matches(j("\\[\\{[^{]*'" + carol + "'[^{]*}]")));
        call(r -> changeGroupMute(r, "op", g, true));
        call(r -> sendMessage(r, "op", hi, "", g, ""));
        as(carol);
        assertEquals(1007, fails(r -> sendMessage(r, "op", hi, "", g, "")));
    }

    @Test
    void organization() throws Exception {
        redis("SET", "dept:r" + run, j("{'departmentID':'r" + run + "'}"));
        redis("SET", "dept:d" + run, j("{'departmentID':'d" + run + "','parentID':'r" + run + "'}"));
        redis("HSET", "deptmember:d" + run, alice, j("{'userID':'" + alice + "'}"));
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnOrganizationUpdated'}"));
        await("onOrganizationUpdated");
        assertTrue(call(r -> getSubDepartment(r, "op", "r" + run, 0, 9)).contains(j("'memberNum':1")));
        assertEquals(1005, fails(r -> getDepartmentInfo(r, "op", "nowhere")));
        redis("RPUSH", "wm:" + alice, "1", "2");
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvNewNotification'}"));
        await("onRecvNewNotification");
        assertEquals("[2]", call(r -> getWorkMomentsNotification(r, "op", 0, 1)));
        assertEquals(j("{'unreadCount':1}"), call(r -> getWorkMomentsUnReadCount(r, "op")));
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvCustomBusinessMessage','d':'order 42'}"));
        assertEquals("order 42", await("onRecvCustomBusinessMessage"));
    }

    @Test
    void signaling() throws Exception {
        String call = j("{'roomID':'r" + run + "'}");
        call(r -> signalingInvite(r, "op", j("{'invitation':{'roomID':'r" + run + "','inviteeUserIDList':['" + bob + "'],'timeout':1}}")));
        assertTrue(await("onInvitationTimeout").contains(bob));
        as(bob);
        assertTrue(call(r -> signalingAccept(r, "op", call)).contains("token"));
        call(r -> signalingHungUp(r, "op", call));
        assertEquals(1005, fails(r -> signalingGetTokenByRoomID(r, "op", call)));
        String meeting = call(r -> signalingCreateMeeting(r, "op", j("{'meetingName':'plan','inviteeUserIDList':['" + alice + "']}"))).replaceAll(".*(\\{.roomID.:.[^\"]*.).*", "$1}");
        as(alice);
        call(r -> signalingJoinMeeting(r, "op", meeting));
        assertEquals(1006, fails(r -> signalingCloseRoom(r, "op", meeting)));
        as(bob);
        call(r -> signalingCloseRoom(r, "op", meeting));
        assertEquals(j("{'meetingInfoList':[]}"), call(r -> signalingGetMeetings(r, "op")));
    }
}
