package alveria

import (
	"sort"
	"strings"

	"example.com/imcore/branovo"
)

type department struct {
	DepartmentID   string
	Name           string
	ParentID       string
	Order          int32
	FaceURL        string
	DepartmentType int32
	MemberNum      int64
}

type deptMember struct {
	UserID       string
	Nickname     string
	EnglishName  string
	FaceURL      string
	Gender       int32
	Mobile       string
	Telephone    string
	Email        string
	DepartmentID string
	Order        int32
	Position     string
	Leader       int32
	Status       int32
}

func dept(id string) (d department) {
	check(getJ("dept:"+id, &d), ErrNotFound, "no department %s", id)
	d.MemberNum = must(rdb.HLen(ctx, "deptmember:"+id).Result())
	return
}

func allDepts() []department {
	out := []department{}
	for _, k := range must(rdb.Keys(ctx, "dept:*").Result()) {
		out = append(out, dept(strings.TrimPrefix(k, "dept:")))
	}
	sort.Slice(out, func(i, j int) bool { return out[i].Order < out[j].Order })
	return out
}

func subDepts(id string) []department {
	dept(id)
	out := []department{}
	for _, d := range allDepts() {
		if d.ParentID == id {
			out = append(out, d)
		}
	}
	return out
}

func deptMembers(id string) []deptMember {
	dept(id)
	l := append([]deptMember{}, hvals[deptMember]("deptmember:"+id)...)
	sort.Slice(l, func(i, j int) bool { return l[i].Order < l[j].Order })
	return l
}

func orgCall(cb branovo.Base, f func() any) { run(cb, func() any { login(); return f() }) }

func GetDepartmentInfo(callback branovo.Base, operationID, departmentID string) {
	orgCall(callback, func() any { return dept(departmentID) })
}

func GetSubDepartment(callback branovo.Base, operationID, departmentID string, offset, count int64) {
	orgCall(callback, func() any { return page(subDepts(departmentID), offset, count) })
}

func GetDepartmentMember(callback branovo.Base, operationID, departmentID string, offset, count int64) {
	orgCall(callback, func() any { return page(deptMembers(departmentID), offset, count) })
}

func GetDepartmentMemberAndSubDepartment(callback branovo.Base, operationID, departmentID string) {
	orgCall(callback, func() any {
		return map[string]any{"departmentList": subDepts(departmentID), "departmentMemberList": deptMembers(departmentID)}
	})
}

func GetParentDepartmentList(callback branovo.Base, operationID, departmentID string) {
	orgCall(callback, func() any {
		out := []department{}
		for d := dept(departmentID); d.ParentID != ""; {
			d = dept(d.ParentID)
			out = append(out, d)
		}
		return out
	})
}

func GetUserInDepartment(callback branovo.Base, operationID, userID string) {
	orgCall(callback, func() any {
		out := []map[string]any{}
		for _, d := range allDepts() {
			var m deptMember
			if hgetJ("deptmember:"+d.DepartmentID, userID, &m) {
				out = append(out, map[string]any{"department": d, "member": m})
			}
		}
		return out
	})
}

func SearchOrganization(callback branovo.Base, operationID, key string, offset, count int64) {
	orgCall(callback, func() any {
		ds, ms := []department{}, []deptMember{}
		for _, d := range allDepts() {
			if strings.Contains(d.Name, key) {
				ds = append(ds, d)
			}
			for _, m := range deptMembers(d.DepartmentID) {
				if hit([]string{key}, true, m.Nickname, true, m.UserID, true, m.Position) {
					ms = append(ms, m)
				}
			}
		}
		return map[string]any{"departmentList": page(ds, offset, count), "departmentMemberList": page(ms, offset, count)}
	})
}

func GetWorkMomentsUnReadCount(callback branovo.Base, operationID string) {
	orgCall(callback, func() any {
		n := must(rdb.LLen(ctx, "wm:"+me).Result()) - must(rdb.SCard(ctx, "wmread:"+me).Result())
		return map[string]any{"unreadCount": n}
	})
}

func GetWorkMomentsNotification(callback branovo.Base, operationID string, offset, count int64) {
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

func ClearWorkMomentsNotification(callback branovo.Base, operationID string) {
	orgCall(callback, func() any { must(rdb.Del(ctx, "wm:"+me, "wmread:"+me).Result()); return "" })
}
