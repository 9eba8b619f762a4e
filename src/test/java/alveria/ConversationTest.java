package alveria;

import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConversationTest {
    String alice = "alice" + RUN, bob = "bob" + RUN, g = "g" + RUN;

    void send(String to, String group, String text) throws Exception {
        call(r -> Alveria.sendMessage(r, "op", Alveria.createTextAtMessage(text, j("['AtAllTag']"), "[]", "", "op"), to, group, ""));
    }

    @Test
    void conversationsAndOptions() throws Exception {
        init("");
        as(bob);
        as(alice);
        call(r -> Alveria.createGroup(r, "op", j("{'groupID':'" + g + "'}"), j("[{'userID':'" + bob + "'}]")));
        send(bob, "", "one");
        assertTrue(await("onNewConversation").contains(bob));
        send("", g, "two");
        as(bob);
        String chat = Alveria.getConversationIDBySessionType(alice, 1);
        assertEquals("2", call(r -> Alveria.getTotalUnreadMsgCount(r, "op")));
        String all = call(r -> Alveria.getAllConversationList(r, "op"));
        assertTrue(all.matches(j("\\[\\{'conversationID':'sg_.*'groupAtType':2.*'" + chat + "'.*")), all);
        call(r -> Alveria.pinConversation(r, "op", chat, true));
        call(r -> Alveria.setConversationDraft(r, "op", chat, "later"));
        assertTrue(await("onConversationChanged").contains(j("'isPinned':true")));
        assertTrue(call(r -> Alveria.getConversationListSplit(r, "op", 0, 1)).contains(j("'draftText':'later'")));
        call(r -> Alveria.markC2CMessageAsRead(r, "op", alice, "[]"));
        assertEquals("1", await("onTotalUnreadMessageCountChanged"));
        call(r -> Alveria.setConversationRecvMessageOpt(r, "op", chat, 1));
        call(r -> Alveria.setGlobalRecvMessageOpt(r, "op", 2));
        assertEquals(j("[{'conversationID':'" + chat + "','result':1},{'conversationID':'sg_" + g + "','result':2}]"),
            call(r -> Alveria.getConversationRecvMessageOpt(r, "op", j("['" + chat + "','sg_" + g + "']"))));
        call(r -> Alveria.setOneConversationPrivateChat(r, "op", chat, true));
        call(r -> Alveria.setOneConversationBurnDuration(r, "op", chat, 0));
        send(alice, "", "read and burnt");
        as(alice);
        send(bob, "", "not counted");
        call(r -> Alveria.markMessageAsReadByConID(r, "op", chat, "[]"));
        String history = call(r -> Alveria.getHistoryMessageList(r, "op", j("{'conversationID':'" + chat + "','count':9}")));
        assertTrue(history.contains("one") && !history.contains("burnt"), history);
        call(r -> Alveria.deleteConversation(r, "op", chat));
        assertFalse(call(r -> Alveria.getAllConversationList(r, "op")).contains(chat));
        assertEquals(1005, fails(r -> Alveria.pinConversation(r, "op", "si_nobody_x", true)));
        as(bob);
        assertEquals("1", call(r -> Alveria.getTotalUnreadMsgCount(r, "op")));
    }
}
