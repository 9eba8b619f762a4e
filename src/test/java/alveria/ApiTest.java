/*
 * Drives the API end to end against a server backed by Redis. Before each test a data directory
 * for this run is initialised, bob and then alice log in, so alice is current, and alice creates
 * group g with bob in it. Tests switch users with as and call methods by name. They read error
 * codes through fails and wait for recorded callbacks with await. Some write Redis directly or
 * start Example as a second process through peer.
 */
package alveria;

import static alveria.Alveria.*;
import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import branovo.OnConnListener;
import java.nio.file.*;
import org.junit.jupiter.api.*;

/** A test for each part of the API, with users of its own; the JVM starts without initSDK. */
class ApiTest {
    /**
     * JUnit builds a new instance per test, so every test gets fresh user, group and directory
     * names from System.nanoTime.
     */
    String run = "" + System.nanoTime(), alice = "a" + run, bob = "b" + run, g = "g" + run, hi = createTextMessage("hi", "op");

    /**
     * Runs once before any init: login must fail with 1002, and initSDK with an empty JSON object
     * must return false.
     */
    @BeforeAll
    static void beforeInit() {
        assertEquals(1002, fails("login", "a", "t"));
        assertFalse(initSDK((OnConnListener) listener, "op", "{}"));
    }

    @BeforeEach
    void users() throws Exception {
        init("target/" + run);
        as(bob);
        as(alice);
        // Alice creates g with bob as the one listed member; the tests below rely on both being in
        // it.
        call("createGroup", j("{'groupID':'" + g + "'}"), j("[{'userID':'" + bob + "'}]"));
    }

    /**
     * Sends an at-all text to a user or, with an empty user, to a group; returns the sent message
     * JSON.
     */
    String send(String to, String group) throws Exception { return call("sendMessage", createTextAtMessage("hi", j("['AtAllTag']"), "", "", "op"), to, group, ""); }

    @Test
    void session() throws Exception {
        assertEquals(1003, fails("login", alice, "wrong"));
        assertThrows(Exception.class, () -> checkToken(ADDR, alice, "wrong"));
        // A second process logging in as alice, with no peer, must exit 0 and knock this session
        // offline.
        assertEquals(0, peer(alice, ""));
        await("onKickedOffline");
        as(alice);
        // Replacing the stored token makes the next wakeUp fail with 1004 and fires
        // onUserTokenExpired.
        redis("SET", "token:" + alice, "changed");
        assertEquals(1004, fails("wakeUp"));
        await("onUserTokenExpired");
    }

    @Test
    void messageType() {
        MessageType a = new MessageType(), b = new MessageType();
        a.setCounter(2);
        // Counter takes part in equals, and equal fields must give equal hashes.
        assertNotEquals(a, b);
        b.setCounter(2);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals("MessageType{TypeKey:,CanRepeat:false,NeedToCount:false,Counter:2,}", a.toString());
    }

    @Test
    void messages() throws Exception {
        // Bob's process sends "hello from bob" to alice, who must receive it here.
        assertEquals(0, peer(bob, alice));
        assertTrue(await("onRecvNewMessage").contains("hello from " + bob));
        String sent = call("sendMessage", createFileMessageFromFullPath(Files.writeString(Files.createTempFile("f", ""), "x".repeat(99999)).toString(), "op", "f"), bob, "", "");
        assertEquals("99999", redis("STRLEN", sent.replaceAll(".*redis://[^/]*/([^\"]*).*", "$1")));
        assertTrue(call("getHistoryMessageList", j("{'userID':'" + bob + "','count':1}")).contains("99999"));
        // Unparseable message JSON is rejected with 1001.
        assertEquals(1001, fails("sendMessage", "{bad", bob, "", ""));
    }

    @Test
    void afterSending() throws Exception {
        // The clientMsgID is cut out of the sent JSON; the group's conversation ID is "sg_" plus
        // the group ID.
        String like = send("", g), id = like.replaceAll(j(".*'clientMsgID':'([^']*)'.*"), "$1");
        call("modifyGroupMessageReaction", 0, 0L, 7L, id, "sg_" + g);
        // Repeating the same reaction change fails with 1001.
        assertEquals(1001, fails("modifyGroupMessageReaction", 0, 0L, 7L, id, "sg_" + g));
        call("deleteMessageFromLocalStorage", like);
        as(bob);
        // Bob may not revoke alice's message (1006); an empty ID list still records him in readBy.
        assertEquals(1006, fails("revokeMessage", like));
        call("markGroupMessageAsRead", g, "[]");
        assertTrue(call("getHistoryMessageList", j("{'groupID':'" + g + "','count':9}")).contains(j("'readBy':{'" + bob)));
    }

    @Test
    void conversations() throws Exception {
        send(bob, "");
        send("", g);
        as(bob);
        String chat = getConversationIDBySessionType(alice, 1);
        // The first conversation must be the group one, with groupAtType 2, and alice's chat must
        // follow it.
        assertTrue(call("getAllConversationList").matches(j("\\[\\{'conversationID':'sg_.*'groupAtType':2.*'" + chat + "'.*")));
        // With alice's chat set to option 1, the unread total must drop to 1.
        call("setConversationRecvMessageOpt", chat, 1L);
        assertEquals("1", await("onTotalUnreadMessageCountChanged"));
        // An unknown conversation ID gives 1005.
        assertEquals(1005, fails("pinConversation", "si_x_y", true));
    }

    @Test
    void friends() throws Exception {
        call("addFriend", j("{'toUserID':'" + bob + "'}"));
        as(bob);
        // Bob accepts alice's application and is told of the new friend; after he blacklists her,
        // her send fails with 1007.
        call("acceptFriendApplication", j("{'toUserID':'" + alice + "'}"));
        assertTrue(await("onFriendAdded").contains(alice));
        call("addBlack", alice);
        as(alice);
        assertEquals(1007, fails("sendMessage", hi, bob, "", ""));
    }

    @Test
    void groups() throws Exception {
        call("changeGroupMemberMute", g, bob, 60L);
        call("setGroupVerification", g, 1);
        as(bob);
        // With bob muted, his group send fails with 1007, and kicking alice fails with 1006.
        assertEquals(1007, fails("sendMessage", hi, "", g, ""));
        assertEquals(1006, fails("kickGroupMember", g, "", j("['" + alice + "']")));
        call("quitGroup", g);
        // After verification is set, bob's rejoin only shows in the member list once alice accepts
        // it.
        call("joinGroup", g, "", 3);
        as(alice);
        call("acceptGroupApplication", g, bob, "ok");
        assertTrue(call("getGroupMemberList", g, 3, 0, 9).contains(bob));
    }

    @Test
    void organization() throws Exception {
        redis("SET", "dept:" + run, "{}");
        redis("RPUSH", "wm:" + alice, "1", "2");
        // An event published on alice's ev: channel, with k naming the callback and d its payload,
        // arrives as that callback.
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvCustomBusinessMessage','d':'order 42'}"));
        assertEquals("order 42", await("onRecvCustomBusinessMessage"));
        assertEquals(1005, fails("getDepartmentInfo", "nowhere"));
        // With 1 and 2 pushed, offset 0 and count 1 return [2], the last pushed; one unread then
        // remains.
        assertEquals("[2]", call("getWorkMomentsNotification", 0L, 1L));
        assertEquals(j("{'unreadCount':1}"), call("getWorkMomentsUnReadCount"));
    }

    @Test
    void signaling() throws Exception {
        String room = j("{'roomID':'" + run + "'}");
        // A one-second invite to bob that no one answers must report bob through
        // onInvitationTimeout.
        call("signalingInvite", j("{'invitation':{'roomID':'" + run + "','inviteeUserIDList':['" + bob + "'],'timeout':1}}"));
        assertTrue(await("onInvitationTimeout").contains(bob));
        as(bob);
        assertTrue(call("signalingAccept", room).contains("token"));
        call("signalingHungUp", room);
        // After the hang-up the room's token is gone, so the lookup fails with 1005.
        assertEquals(1005, fails("signalingGetTokenByRoomID", room));
    }
}
