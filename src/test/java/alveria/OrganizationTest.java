package alveria;

import static alveria.Kit.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Writes the records that come from outside the client into Redis, as the README shows. */
class OrganizationTest {
    String alice = "alice" + RUN, root = "root" + RUN, dev = "dev" + RUN;

    @Test
    void organizationWorkMomentsAndBusiness() throws Exception {
        init("");
        as(alice);
        redis("SET", "dept:" + root, j("{'departmentID':'" + root + "','name':'Company'}"));
        redis("SET", "dept:" + dev, j("{'departmentID':'" + dev + "','name':'Dev','parentID':'" + root + "'}"));
        redis("HSET", "deptmember:" + dev, alice, j("{'userID':'" + alice + "','position':'lead" + RUN + "'}"));
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnOrganizationUpdated'}"));
        await("onOrganizationUpdated");
        assertTrue(call(r -> Alveria.getSubDepartment(r, "op", root, 0, 9)).contains(j("'memberNum':1")));
        assertTrue(call(r -> Alveria.getParentDepartmentList(r, "op", dev)).matches(j("\\[\\{'departmentID':'" + root + "'[^{]*}]")));
        assertTrue(call(r -> Alveria.searchOrganization(r, "op", "lead" + RUN, 0, 9)).contains(alice));
        assertEquals(1005, fails(r -> Alveria.getDepartmentInfo(r, "op", "nowhere")));

        redis("RPUSH", "wm:" + alice, "1", "2");
        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvNewNotification'}"));
        await("onRecvNewNotification");
        assertEquals("[2]", call(r -> Alveria.getWorkMomentsNotification(r, "op", 0, 1)));
        assertEquals(j("{'unreadCount':1}"), call(r -> Alveria.getWorkMomentsUnReadCount(r, "op")));

        redis("PUBLISH", "ev:" + alice, j("{'k':'OnRecvCustomBusinessMessage','d':'order 42'}"));
        assertEquals("order 42", await("onRecvCustomBusinessMessage"));
    }
}
