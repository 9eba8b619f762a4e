package alveria;

import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AfterSendTest {
    String alice = "alice" + RUN, bob = "bob" + RUN, g = "g" + RUN;

    String send(String text, String to, String group) throws Exception {
        return call(r -> Alveria.sendMessage(r, "op", Alveria.createTextMessage(text, "op"), to, group, ""));
    }

    String history(String peer) throws Exception {
        return call(r -> Alveria.getHistoryMessageList(r, "op", j("{'userID':'" + peer + "','count':50}")));
    }

    @Test
    void revokeDeleteReadAndReact() throws Exception {
        init("");
        as(bob);
        as(alice);
        call(r -> Alveria.createGroup(r, "op", j("{'groupID':'" + g + "'}"), j("[{'userID':'" + bob + "'}]")));
        String oops = send("oops", bob, ""), keep = send("keep", bob, ""), drop = send("drop", bob, ""), like = send("like", "", g);
        assertTrue(call(r -> Alveria.revokeMessage(r, "op", oops)).contains(j("'revokerID':'" + alice)));
        assertEquals(1005, fails(r -> Alveria.newRevokeMessage(r, "op", oops)));
        call(r -> Alveria.deleteMessageFromLocalStorage(r, "op", drop));
        call(r -> Alveria.insertSingleMessageToLocalStorage(r, "op", bob, alice, Alveria.createTextMessage("note", "op")));
        assertTrue(history(bob).matches(".*note.*keep.*") && !history(bob).matches(".*(drop|oops).*"));
        init("other device");
        as(alice);
        assertTrue(history(bob).contains("drop") && !history(bob).contains("note"));
        call(r -> Alveria.deleteMessageFromLocalAndSvr(r, "op", keep));
        call(r -> Alveria.clearC2CHistoryMessage(r, "op", bob));
        assertEquals("[]", history(bob));
        init("");
        as(alice);
        assertTrue(history(bob).contains("note") && !history(bob).matches(".*(keep|drop).*"));

        String id = like.replaceAll(j(".*'clientMsgID':'([^']*)'.*"), "$1");
        call(r -> Alveria.modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g));
        assertEquals(1001, fails(r -> Alveria.modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g)));
        as(bob);
        assertEquals(1006, fails(r -> Alveria.revokeMessage(r, "op", keep)));
        assertEquals(j("[{'typeKey':'7','canRepeat':false,'needToCount':true,'counter':2}]"),
            call(r -> Alveria.modifyGroupMessageReaction(r, "op", 0, 0, 7, id, "sg_" + g)));
        assertTrue(history(alice).contains("keep"));
        assertEquals("4", call(r -> Alveria.getTotalUnreadMsgCount(r, "op")));
        call(r -> Alveria.markC2CMessageAsRead(r, "op", alice, "[]"));
        assertTrue(history(alice).contains(j("'readBy':{'" + bob)));
        call(r -> Alveria.markGroupMessageHasRead(r, "op", g));
        assertEquals("0", call(r -> Alveria.getTotalUnreadMsgCount(r, "op")));
        call(r -> Alveria.typingStatusUpdate(r, "op", bob, "typing..."));
        assertTrue(await("onRecvNewMessage").contains("typing..."));
        assertFalse(history(bob).contains("typing"));
    }
}
