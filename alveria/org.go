package alveria

import (
	"slices"
	"strings"
)

// department and deptMember are written into Redis by the organization's administrator.
type department struct {
	DepartmentID, Name, ParentID string

	MemberNum int64
	Order     int32
}

type deptMember struct {
	UserID, Nickname, DepartmentID, Position string

	Order int32
}

func dept(id string) (d department) {
	check(getJ("dept:"+id, &d), ErrNotFound, "no department %s", id)
	d.DepartmentID, d.MemberNum = id, must(rdb.HLen(ctx, "deptmember:"+id).Result())
	return
}

func depts(keep func(d department) bool) []department {
	out := []department{}
	for _, k := range must(rdb.Keys(ctx, "dept:*").Result()) {
		if d := dept(k[5:]); keep(d) {
			out = append(out, d)
		}
	}
	slices.SortFunc(out, func(a, b department) int { return int(a.Order - b.Order) })
	return out
}

func subDepts(id string) []department {
	dept(id)
	return depts(func(d department) bool { return d.ParentID == id })
}

func deptMembers(id string) []deptMember {
	dept(id)
	l := hvals[deptMember]("deptmember:" + id)
	slices.SortFunc(l, func(a, b deptMember) int { return int(a.Order - b.Order) })
	return l
}

func orgCall(cb base, f func() any) { run(cb, func() any { login(); return f() }) }

func GetDepartmentInfo(callback base, _, departmentID string) {
	orgCall(callback, func() any { return dept(departmentID) })
}

func GetSubDepartment(callback base, _, departmentID string, offset, count int64) {
	orgCall(callback, func() any { return page(subDepts(departmentID), offset, count) })
}

func GetDepartmentMember(callback base, _, departmentID string, offset, count int64) {
	orgCall(callback, func() any { return page(deptMembers(departmentID), offset, count) })
}

func GetDepartmentMemberAndSubDepartment(callback base, _, departmentID string) {
	orgCall(callback, func() any {
		return obj{"departmentList": subDepts(departmentID), "departmentMemberList": deptMembers(departmentID)}
	})
}

func GetParentDepartmentList(callback base, _, departmentID string) {
	orgCall(callback, func() any {
		out := []department{}
		for d := dept(departmentID); d.ParentID != ""; out = append(out, d) {
			d = dept(d.ParentID)
		}
		return out
	})
}

func GetUserInDepartment(callback base, _, userID string) {
	orgCall(callback, func() any {
		return each(must(rdb.Keys(ctx, "dept:*").Result()), func(k string) (obj, bool) {
			var m deptMember
			return obj{"department": dept(k[5:]), "member": &m}, hgetJ("deptmember:"+k[5:], userID, &m)
		})
	})
}

func SearchOrganization(callback base, _, key string, offset, count int64) {
	orgCall(callback, func() any {
		ms := []deptMember{}
		ds := depts(func(d department) bool {
			for _, m := range deptMembers(d.DepartmentID) {
				if hit([]string{key}, true, m.Nickname, true, m.UserID, true, m.Position) {
					ms = append(ms, m)
				}
			}
			return strings.Contains(d.Name, key)
		})
		return obj{"departmentList": page(ds, offset, count), "departmentMemberList": page(ms, offset, count)}
	})
}

func GetWorkMomentsUnReadCount(callback base, _ string) {
	orgCall(callback, func() any {
		return obj{"unreadCount": must(rdb.LLen(ctx, "wm:"+me).Result()) - must(rdb.SCard(ctx, "wmread:"+me).Result())}
	})
}

func GetWorkMomentsNotification(callback base, _ string, offset, count int64) {
	orgCall(callback, func() any {
		l := must(rdb.LRange(ctx, "wm:"+me, 0, -1).Result())
		out := []any{}
		for i := len(l) - 1 - int(offset); i >= 0 && (count <= 0 || len(out) < int(count)); i-- {
			rdb.SAdd(ctx, "wmread:"+me, i)
			out = append(out, js(l[i]))
		}
		return out
	})
}

func ClearWorkMomentsNotification(callback base, _ string) {
	do(callback, func() { must(rdb.Del(ctx, "wm:"+login(), "wmread:"+me).Result()) })
}
