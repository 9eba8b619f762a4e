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
        call("createGroup", j("{'groupID':'" + g + "'}"), j("[{'userID':'" + bob + "'}]"));
    }

    String send(String text, String to, String group) throws Exception {
        return call("sendMessage", createTextAtMessage(text, j("['AtAllTag']"), "", "", "op"), to, group, "");
    }

    String history(String peer) throws Exception {
        return call("getHistoryMessageList", j("{'userID':'" + peer + "','count':9}"));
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
        assertTrue(call("getAdvancedHistoryMessageList", j("{'userID':'" + bob + "','count':2}")).matches(j(".*'isEnd':false.*second.*doc.*")));
        assertEquals(1001, fails("sendMessage", "{bad", bob, "", ""));
        assertEquals(1001, fails("sendMessageNotOss", createFileMessageFromFullPath(f.toString(), "op", "d"), bob, "", ""));
    }

    @Test
    void afterSending() throws Exception {
        String oops = send("oops", bob, ""), drop = send("drop", bob, ""), like = send("like", "", g), id = like.replaceAll(j(".*'clientMsgID':'([^']*)'.*"), "$1");
        call("revokeMessage", oops);
        call("deleteMessageFromLocalStorage", drop);
        call("insertSingleMessageToLocalStorage", bob, alice, createTextMessage("note", "op"));
        assertTrue(history(bob).matches(j(".*note.*'revokerID':'" + alice + ".*")) && !history(bob).contains("drop"));
        init("other device");
        as(alice);
        assertTrue(history(bob).contains("drop") && !history(bob).contains("note"));
        call("modifyGroupMessageReaction", 0, 0, 7, id, "sg_" + g);
        assertEquals(1001, fails("modifyGroupMessageReaction", 0, 0, 7, id, "sg_" + g));
        as(bob);
        assertEquals(1006, fails("revokeMessage", like));
        assertTrue(call("modifyGroupMessageReaction", 0, 0, 7, id, "sg_" + g).contains(j("'counter':2")));
        call("markC2CMessageAsRead", alice, "[]");
        assertTrue(history(alice).contains(j("'readBy':{'" + bob)));
        call("typingStatusUpdate", bob, "typing...");
        assertTrue(await("onRecvNewMessage").contains("typing..."));
    }

    @Test
    void conversations() throws Exception {
        send("one", bob, "");
        send("two", "", g);
        as(bob);
        String chat = getConversationIDBySessionType(alice, 1);
        assertTrue(call("getAllConversationList").matches(j("\\[\\{'conversationID':'sg_.*'groupAtType':2.*'" + chat + "'.*")));
        call("pinConversation", chat, true);
        call("setConversationRecvMessageOpt", chat, 1);
        assertEquals("1", await("onTotalUnreadMessageCountChanged"));
        call("setOneConversationPrivateChat", chat, true);
        send("read and burnt", alice, "");
        as(alice);
        call("markMessageAsReadByConID", chat, "[]");
        assertFalse(history(bob).contains("burnt"));
        call("deleteConversation", chat);
        assertFalse(call("getAllConversationList").contains(chat));
        assertEquals(1005, fails("pinConversation", "si_nobody_x", true));
    }

    @Test
    void friends() throws Exception {
        call("setSelfInfo", j("{'nickname':'Alice'}"));
        call("addFriend", j("{'toUserID':'" + bob + "'}"));
        as(bob);
        call("acceptFriendApplication", j("{'toUserID':'" + alice + "'}"));
        assertTrue(await("onFriendAdded").contains("Alice"));
        assertEquals(1005, fails("acceptFriendApplication", j("{'toUserID':'" + alice + "'}")));
        call("setFriendRemark", j("{'toUserID':'" + alice + "','remark':'sis'}"));
        assertTrue(call("searchFriends", j("{'keywordList':['si'],'isSearchRemark':true}")).contains(alice));
        call("addBlack", alice);
        as(alice);
        assertEquals(1007, fails("sendMessage", hi, bob, "", ""));
    }

    @Test
    void groups() throws Exception {
        String carol = "carol" + run;
        as(carol);
        call("joinGroup", g, "", 3);
        as(alice);
        call("setGroupMemberRoleLevel", g, bob, 60);
        call("changeGroupMemberMute", g, carol, 60);
        call("setGroupVerification", g, 1);
        as(carol);
        assertEquals(1007, fails("sendMessage", hi, "", g, ""));
        assertEquals(1006, fails("kickGroupMember", g, "", j("['" + bob + "']")));
        call("quitGroup", g);
        call("joinGroup", g, "again", 3);
        as(bob);
        call("acceptGroupApplication", g, carol, "ok");
        assertTrue(call("getGroupMemberList", g, 3, 0, 9).matches(j("\\[\\{[^{]*'" + carol + "'[^{]*}]")));
        call("changeGroupMute", g, true);
        call("sendMessage", hi, "", g, "");
        as(carol);
        assertEquals(1007, fails("sendMessage", hi, "", g, ""));
    }

    @Test
    void organization() throws Exception {
        redis("SET", "dept:r" + run, j("{'departmentID':'r" + run + "'}"));
        redis("SET", "dept:d" + run, j("{'departmentID':'d" + run + "','parentID':'r" + run + "'}"));
        redis("HSET", "deptmember:d" + run, alice, j("{'userID':'" + alice + "'}"));
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnOrganizationUpdated'}"));
        await("onOrganizationUpdated");
        assertTrue(call("getSubDepartment", "r" + run, 0, 9).contains(j("'memberNum':1")));
        assertEquals(1005, fails("getDepartmentInfo", "nowhere"));
        redis("RPUSH", "wm:" + alice, "1", "2");
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvNewNotification'}"));
        await("onRecvNewNotification");
        assertEquals("[2]", call("getWorkMomentsNotification", 0, 1));
        assertEquals(j("{'unreadCount':1}"), call("getWorkMomentsUnReadCount"));
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvCustomBusinessMessage','d':'order 42'}"));
        assertEquals("order 42", await("onRecvCustomBusinessMessage"));
    }

    @Test
    void signaling() throws Exception {
        String call = j("{'roomID':'r" + run + "'}");
        call("signalingInvite", j("{'invitation':{'roomID':'r" + run + "','inviteeUserIDList':['" + bob + "'],'timeout':1}}"));
        assertTrue(await("onInvitationTimeout").contains(bob));
        as(bob);
        assertTrue(call("signalingAccept", call).contains("token"));
        call("signalingHungUp", call);
        assertEquals(1005, fails("signalingGetTokenByRoomID", call));
        String meeting = call("signalingCreateMeeting", j("{'meetingName':'plan','inviteeUserIDList':['" + alice + "']}")).replaceAll(".*(\\{.roomID.:.[^\"]*.).*", "$1}");
        as(alice);
        call("signalingJoinMeeting", meeting);
        assertEquals(1006, fails("signalingCloseRoom", meeting));
        as(bob);
        call("signalingCloseRoom", meeting);
        assertEquals(j("{'meetingInfoList':[]}"), call("signalingGetMeetings"));
    }
}
