package alveria;

import static alveria.Alveria.*;
import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import branovo.OnConnListener;
import org.junit.jupiter.api.Test;

class SessionTest {
    @Test
    void session() throws Exception {
        String alice = "alice" + RUN;
        assertEquals(1002, fails("login", alice, "t"));
        assertFalse(initSDK((OnConnListener) listener, "op", "{bad"));
        assertFalse(initSDK((OnConnListener) listener, "op", "{}"));
        init("");
        assertEquals(1003, fails("login", alice, "wrong"));
        as(alice);
        assertEquals(3, getLoginStatus());
        assertEquals(alice, getLoginUser());
        checkToken(ADDR, alice, "t" + alice);
        assertThrows(Exception.class, () -> checkToken(ADDR, alice, "wrong"));
        call("updateFcmToken", "fcm1");
        assertEquals("fcm1", redis("HGET", "dev:" + alice, "fcmToken"));

        assertEquals(0, peer(alice, "t" + alice, ""));
        await("onKickedOffline");
        assertEquals(1, getLoginStatus());
        as(alice);
        redis("SET", "token:" + alice, "changed");
        assertEquals(1004, fails("wakeUp"));
        await("onUserTokenExpired");
        assertEquals(1002, fails("logout"));
    }

    @Test
    void messageType() {
        MessageType a = new MessageType(), b = new MessageType();
        for (MessageType t : new MessageType[] {a, b}) {
            t.setTypeKey("a");
            t.setCanRepeat(true);
            t.setCounter(2);
        }
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals("MessageType{TypeKey:a,CanRepeat:true,NeedToCount:false,Counter:2,}", a.toString());
        b.setNeedToCount(true);
        assertNotEquals(a, b);
    }
}
