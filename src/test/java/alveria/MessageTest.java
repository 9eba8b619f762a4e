package alveria;

import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.Test;

class MessageTest {
    @Test
    void sendReceiveAndReadBack() throws Exception {
        String alice = "alice" + RUN, bob = "bob" + RUN;
        init("");
        as(alice);
        as(bob);
        redis("SET", "token:" + alice, "t" + alice);
        assertEquals(0, peer(alice, "t" + alice, bob));
        assertTrue(await("onRecvNewMessage").contains("hello from " + alice));

        Path f = Files.writeString(Files.createTempFile("doc", ""), "x".repeat(200_000));
        Result sent = new Result();
        Alveria.sendMessage(sent, "op", Alveria.createFileMessageFromFullPath(f.toString(), "op", "doc"), alice, "", "");
        assertEquals("200000", redis("STRLEN", sent.get().replaceAll(".*redis://[^/]*/([^\"]*).*", "$1")));
        assertEquals(100, sent.progress.get(sent.progress.size() - 1));
        call(r -> Alveria.sendMessage(r, "op", Alveria.createTextMessage("second", "op"), alice, "", ""));
        String page = call(r -> Alveria.getAdvancedHistoryMessageList(r, "op", j("{'userID':'" + alice + "','count':2}")));
        assertTrue(page.matches(j(".*'isEnd':false.*second.*doc.*")) && !page.contains("hello"), page);
        String found = call(r -> Alveria.searchLocalMessages(r, "op", j("{'keywordList':['hello'],'senderUserIDList':['" + alice + "']}")));
        assertTrue(found.endsWith(j("'totalCount':1}")), found);

        assertEquals(1001, fails(r -> Alveria.sendMessage(r, "op", "{bad", alice, "", "")));
        assertEquals(1001, fails(r -> Alveria.sendMessage(r, "op", Alveria.createTextMessage("x", "op"), "", "", "")));
        assertEquals(1001, fails(r -> Alveria.sendMessageNotOss(r, "op", Alveria.createFileMessageFromFullPath(f.toString(), "op", "d"), alice, "", "")));
    }
}
