package alveria;

import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SignalingTest {
    String alice = "alice" + RUN, bob = "bob" + RUN;

    String room(String reply) { return j("{'roomID':'" + reply.replaceAll(j(".*'roomID':'([^']*)'.*"), "$1") + "'}"); }

    @Test
    void callAndMeeting() throws Exception {
        init("");
        as(bob);
        as(alice);
        String call = room(call(r -> Alveria.signalingInvite(r, "op", j("{'invitation':{'inviteeUserIDList':['" + bob + "'],'timeout':1}}"))));
        assertTrue(await("onInvitationTimeout").contains(bob));
        as(bob);
        assertTrue(call(r -> Alveria.signalingAccept(r, "op", call)).contains("token"));
        assertEquals(1005, fails(r -> Alveria.signalingReject(r, "op", call)));
        call(r -> Alveria.signalingHungUp(r, "op", call));
        assertEquals(1005, fails(r -> Alveria.signalingGetTokenByRoomID(r, "op", call)));

        String meeting = room(call(r -> Alveria.signalingCreateMeeting(r, "op", j("{'meetingName':'plan','inviteeUserIDList':['" + alice + "']}"))));
        as(alice);
        call(r -> Alveria.signalingJoinMeeting(r, "op", meeting));
        assertTrue(call(r -> Alveria.signalingGetMeetings(r, "op")).contains("plan"));
        assertEquals(1006, fails(r -> Alveria.signalingCloseRoom(r, "op", meeting)));
        as(bob);
        call(r -> Alveria.signalingCloseRoom(r, "op", meeting));
        assertEquals(j("{'meetingInfoList':[]}"), call(r -> Alveria.signalingGetMeetings(r, "op")));
    }
}
