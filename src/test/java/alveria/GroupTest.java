package alveria;

import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GroupTest {
    String alice = "alice" + RUN, bob = "bob" + RUN, carol = "carol" + RUN, g = "g" + RUN, hi = Alveria.createTextMessage("hi", "op");

    @Test
    void lifeCycleMembersAndApplications() throws Exception {
        init("");
        as(bob);
        as(carol);
        as(alice);
        call(r -> Alveria.createGroup(r, "op", j("{'groupID':'" + g + "','groupName':'team'}"), j("[{'userID':'" + bob + "'}]")));
        assertTrue(await("onJoinedGroupAdded").contains(j("'groupName':'team'")));
        call(r -> Alveria.setGroupMemberRoleLevel(r, "op", g, bob, 60));
        call(r -> Alveria.setGroupVerification(r, "op", g, 1));
        as(carol);
        call(r -> Alveria.joinGroup(r, "op", g, "let me in", 3));
        as(bob);
        assertEquals(1005, fails(r -> Alveria.acceptGroupApplication(r, "op", g, alice, "")));
        call(r -> Alveria.acceptGroupApplication(r, "op", g, carol, "ok"));
        assertTrue(call(r -> Alveria.getGroupMemberList(r, "op", g, 3, 0, 9)).matches(j("\\[\\{[^{]*'" + carol + "'[^{]*}]")));
        call(r -> Alveria.changeGroupMemberMute(r, "op", g, carol, 60));
        as(carol);
        assertEquals(1007, fails(r -> Alveria.sendMessage(r, "op", hi, "", g, "")));
        assertEquals(1006, fails(r -> Alveria.kickGroupMember(r, "op", g, "", j("['" + bob + "']"))));
        as(alice);
        call(r -> Alveria.changeGroupMemberMute(r, "op", g, carol, 0));
        call(r -> Alveria.changeGroupMute(r, "op", g, true));
        as(carol);
        assertEquals(1007, fails(r -> Alveria.sendMessage(r, "op", hi, "", g, "")));
        as(bob);
        call(r -> Alveria.sendMessage(r, "op", hi, "", g, ""));
        call(r -> Alveria.kickGroupMember(r, "op", g, "", j("['" + carol + "']")));
        assertEquals(1006, fails(r -> Alveria.dismissGroup(r, "op", g)));
        as(alice);
        call(r -> Alveria.transferGroupOwner(r, "op", g, bob));
        assertTrue(call(r -> Alveria.getGroupMemberOwnerAndAdmin(r, "op", g)).matches(j("\\[\\{[^{]*'" + bob + "','roleLevel':100[^{]*}]")));
        call(r -> Alveria.quitGroup(r, "op", g));
        assertEquals("[]", call(r -> Alveria.getJoinedGroupList(r, "op")));
        as(bob);
        call(r -> Alveria.dismissGroup(r, "op", g));
        assertEquals(1007, fails(r -> Alveria.sendMessage(r, "op", hi, "", g, "")));
    }
}
