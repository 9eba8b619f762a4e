package alveria;

import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FriendTest {
    String alice = "alice" + RUN, bob = "bob" + RUN, hi = Alveria.createTextMessage("hi", "op");

    @Test
    void profilesFriendsAndBlackList() throws Exception {
        init("");
        as(bob);
        as(alice);
        call(r -> Alveria.setSelfInfo(r, "op", j("{'nickname':'Alice'}")));
        assertTrue(await("onSelfInfoUpdated").contains(j("'nickname':'Alice'")));
        assertTrue(call(r -> Alveria.getUsersInfo(r, "op", j("['" + bob + "','nobody']"))).matches(j("\\[\\{'userID':'" + bob + "'[^{]*}]")));
        assertEquals(1001, fails(r -> Alveria.setSelfInfo(r, "op", "nickname")));

        call(r -> Alveria.addFriend(r, "op", j("{'toUserID':'" + bob + "','reqMsg':'hi'}")));
        as(bob);
        assertEquals(1005, fails(r -> Alveria.refuseFriendApplication(r, "op", j("{'toUserID':'nobody'}"))));
        call(r -> Alveria.acceptFriendApplication(r, "op", j("{'toUserID':'" + alice + "'}")));
        assertTrue(await("onFriendAdded").contains(alice));
        call(r -> Alveria.setFriendRemark(r, "op", j("{'toUserID':'" + alice + "','remark':'sis'}")));
        assertTrue(call(r -> Alveria.getFriendList(r, "op")).contains(j("'nickname':'Alice'")));
        assertTrue(call(r -> Alveria.searchFriends(r, "op", j("{'keywordList':['si'],'isSearchRemark':true}"))).contains(alice));
        assertEquals(j("[{'result':1,'userID':'" + alice + "'}]"), call(r -> Alveria.checkFriend(r, "op", j("['" + alice + "']"))));

        call(r -> Alveria.addBlack(r, "op", alice));
        assertTrue(call(r -> Alveria.getBlackList(r, "op")).contains(alice));
        as(alice);
        assertEquals(1007, fails(r -> Alveria.sendMessage(r, "op", hi, bob, "", "")));
        as(bob);
        call(r -> Alveria.removeBlack(r, "op", alice));
        call(r -> Alveria.deleteFriend(r, "op", alice));
        assertEquals("[]", call(r -> Alveria.getDesignatedFriendsInfo(r, "op", j("['" + alice + "']"))));
        as(alice);
        call(r -> Alveria.sendMessage(r, "op", hi, bob, "", ""));
    }
}
