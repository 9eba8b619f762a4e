package alveria

import (
	"slices"
)

const (
	Member int32 = 20
	Admin  int32 = 60
	Owner  int32 = 100
)

const (
	GroupDismissed int32 = 2 + iota
	GroupMuted
)

type groupRec struct {
	GroupID, GroupName, Notification, Introduction, FaceURL, Ex, OwnerUserID string

	Status, NeedVerification, LookMemberInfo, ApplyMemberFriend int32
	CreateTime, MemberCount                                     int64
}

type groupMember struct {
	GroupID, UserID, Nickname string
	RoleLevel, JoinSource     int32
	JoinTime, MuteEndTime     int64
}

type search struct {
	IsSearchUserID, IsSearchNickname, IsSearchRemark, IsSearchGroupID bool

	IsSearchGroupName, IsSearchMemberNickname bool
	Offset, Count                             int64
	KeywordList                               []string
	GroupID                                   string
}

func findGroup(gid string) (g groupRec, ok bool) {
	ok, g.MemberCount = getJ("group:"+gid, &g), must(rdb.HLen(ctx, "gm:"+gid).Result())
	return
}

func group(gid string) groupRec {
	g, ok := findGroup(gid)
	check(ok, ErrNotFound, "no group %s", gid)
	return g
}

func member(gid, uid string) (m groupMember) {
	check(hgetJ("gm:"+gid, uid, &m), ErrPerm, "%s is not in group %s", uid, gid)
	return
}

func groupMembers(gid string) []groupMember {
	l := hvals[groupMember]("gm:" + gid)
	slices.SortFunc(l, func(a, b groupMember) int { return int(b.RoleLevel-a.RoleLevel)*1e6 + int(a.JoinTime-b.JoinTime) })
	return l
}

func memberIDs(gid string, min int32) (ids []string) {
	for _, m := range groupMembers(gid) {
		if m.RoleLevel >= min {
			ids = append(ids, m.UserID)
		}
	}
	return
}

func role(gid string, min int32) groupRec {
	g := group(gid)
	check(g.Status != GroupDismissed, ErrRefused, "group %s is dismissed", gid)
	check(member(gid, login()).RoleLevel >= min, ErrPerm, "not allowed in group %s", gid)
	return g
}

func addMembers(gid string, ids []string, roleLevel, source int32) {
	for _, id := range ids {
		u, ok := user(id)
		check(ok, ErrNotFound, "no user %s", id)
		m := groupMember{gid, id, u.Nickname, roleLevel, source, now(), 0}
		hsetJ("gm:"+gid, id, m)
		rdb.SAdd(ctx, "ug:"+id, gid)
		pub(id, "OnJoinedGroupAdded", group(gid))
		pubAll(memberIDs(gid, 0), "OnGroupMemberAdded", m)
	}
}

func removeMembers(gid string, ids []string) {
	for _, id := range ids {
		m := member(gid, id)
		rdb.HDel(ctx, "gm:"+gid, id)
		rdb.SRem(ctx, "ug:"+id, gid)
		pub(id, "OnJoinedGroupDeleted", group(gid))
		pubAll(memberIDs(gid, 0), "OnGroupMemberDeleted", m)
	}
}

func CreateGroup(callback base, _, groupReq, callbackData string) {
	run(callback, func() any {
		g := in[groupRec](groupReq)
		if g.GroupID == "" {
			g.GroupID = newID()[:10]
		}
		g.OwnerUserID, g.CreateTime, g.Status = login(), now(), 0
		setJ("group:"+g.GroupID, g)
		addMembers(g.GroupID, []string{me}, Owner, 0)
		for _, m := range in[[]groupMember](callbackData) {
			addMembers(g.GroupID, []string{m.UserID}, max(m.RoleLevel, Member), 0)
		}
		return group(g.GroupID)
	})
}

func groups(ids []string) []groupRec { return each(ids, findGroup) }

func GetJoinedGroupList(callback base, _ string) {
	run(callback, func() any { return groups(members("ug:" + login())) })
}

func GetGroupsInfo(callback base, _, groupIDList string) {
	run(callback, func() any { login(); return groups(in[[]string](groupIDList)) })
}

func editGroup(cb base, gid string, min int32, f func(g *groupRec)) {
	do(cb, func() {
		g := role(gid, min)
		f(&g)
		setJ("group:"+gid, g)
		pubAll(memberIDs(gid, 0), "OnGroupInfoChanged", g)
	})
}

func SetGroupInfo(callback base, _, groupInfo, groupID string) {
	editGroup(callback, groupID, Member, func(g *groupRec) { into(groupInfo, g) })
}

func SetGroupVerification(callback base, _, groupID string, verification int32) {
	editGroup(callback, groupID, Member, func(g *groupRec) { g.NeedVerification = verification })
}

func SetGroupLookMemberInfo(callback base, _, groupID string, rule int32) {
	editGroup(callback, groupID, Member, func(g *groupRec) { g.LookMemberInfo = rule })
}

func SetGroupApplyMemberFriend(callback base, _, groupID string, rule int32) {
	editGroup(callback, groupID, Member, func(g *groupRec) { g.ApplyMemberFriend = rule })
}

func ChangeGroupMute(callback base, _, groupID string, isMute bool) {
	editGroup(callback, groupID, Admin, func(g *groupRec) { g.Status = map[bool]int32{true: GroupMuted}[isMute] })
}

func DismissGroup(callback base, _, groupID string) {
	editGroup(callback, groupID, Owner, func(g *groupRec) {
		g.Status = GroupDismissed
		for _, id := range memberIDs(groupID, 0) {
			rdb.SRem(ctx, "ug:"+id, groupID)
			pub(id, "OnJoinedGroupDeleted", g)
		}
	})
}

func SearchGroups(callback base, _, searchGroupParam string) {
	run(callback, func() any {
		p := in[search](searchGroupParam)
		return slices.DeleteFunc(groups(members("ug:"+login())), func(g groupRec) bool {
			return !hit(p.KeywordList, p.IsSearchGroupID, g.GroupID, p.IsSearchGroupName, g.GroupName)
		})
	})
}

func QuitGroup(callback base, _, groupID string) {
	do(callback, func() { role(groupID, Member); removeMembers(groupID, []string{me}) })
}

func listMembers(cb base, gid string, offset, count int64, keep func(m groupMember) bool) {
	run(cb, func() any {
		out := slices.DeleteFunc(groupMembers(role(gid, Member).GroupID), func(m groupMember) bool { return !keep(m) })
		return page(out, offset, count)
	})
}

func GetGroupMemberList(callback base, _, groupID string, filter, offset, count int32) {
	want := []int32{0, Owner, Admin, Member, 0}[min(filter, 4)]
	listMembers(callback, groupID, int64(offset), int64(count), func(m groupMember) bool { return want == 0 || m.RoleLevel == want })
}

func GetGroupMemberListByJoinTimeFilter(callback base, _, groupID string, offset, count int32, joinTimeBegin, joinTimeEnd int64, userIDList string) {
	listMembers(callback, groupID, int64(offset), int64(count), func(m groupMember) bool {
		ids := in[[]string](userIDList)
		return m.JoinTime >= joinTimeBegin && (joinTimeEnd == 0 || m.JoinTime <= joinTimeEnd) && (len(ids) == 0 || slices.Contains(ids, m.UserID))
	})
}

func GetGroupMemberOwnerAndAdmin(callback base, _, groupID string) {
	listMembers(callback, groupID, 0, 0, func(m groupMember) bool { return m.RoleLevel >= Admin })
}

func GetGroupMembersInfo(callback base, _, groupID, memberList string) {
	listMembers(callback, groupID, 0, 0, func(m groupMember) bool { return slices.Contains(in[[]string](memberList), m.UserID) })
}

func SearchGroupMembers(callback base, _, searchParam string) {
	var p search
	decode(searchParam, &p)
	listMembers(callback, p.GroupID, p.Offset, p.Count, func(m groupMember) bool {
		return hit(p.KeywordList, p.IsSearchUserID, m.UserID, p.IsSearchMemberNickname, m.Nickname)
	})
}

func InviteUserToGroup(callback base, _, groupID, reason, userIDList string) {
	do(callback, func() { role(groupID, Member); addMembers(groupID, in[[]string](userIDList), Member, 2) })
}

func KickGroupMember(callback base, _, groupID, reason, userIDList string) {
	do(callback, func() { role(groupID, Admin); removeMembers(groupID, in[[]string](userIDList)) })
}

func editMember(cb base, gid, uid string, min int32, f func(m *groupMember)) {
	do(cb, func() {
		role(gid, min)
		m := member(gid, uid)
		f(&m)
		hsetJ("gm:"+gid, uid, m)
		pubAll(memberIDs(gid, 0), "OnGroupMemberInfoChanged", m)
	})
}

func TransferGroupOwner(callback base, _, groupID, newOwnerUserID string) {
	editMember(callback, groupID, newOwnerUserID, Owner, func(m *groupMember) {
		m.RoleLevel = Owner
		editMember(nil, groupID, me, Owner, func(m *groupMember) { m.RoleLevel = Member })
		editGroup(nil, groupID, Member, func(g *groupRec) { g.OwnerUserID = newOwnerUserID })
	})
}

func SetGroupMemberRoleLevel(callback base, _, groupID, userID string, roleLevel int64) {
	editMember(callback, groupID, userID, Admin, func(m *groupMember) { m.RoleLevel = int32(roleLevel) })
}

func SetGroupMemberNickname(callback base, _, groupID, userID, groupMemberNickname string) {
	editMember(callback, groupID, userID, Member, func(m *groupMember) { m.Nickname = groupMemberNickname })
}

func ChangeGroupMemberMute(callback base, _, groupID, userID string, mutedSeconds int64) {
	editMember(callback, groupID, userID, Admin, func(m *groupMember) {
		m.MuteEndTime = map[bool]int64{true: now() + mutedSeconds*1000}[mutedSeconds > 0]
	})
}

func JoinGroup(callback base, _, groupID, reqMsg string, joinSource int32) {
	do(callback, func() {
		login()
		g := group(groupID)
		check(g.Status != GroupDismissed, ErrRefused, "group %s is dismissed", groupID)
		if g.NeedVerification == 0 {
			addMembers(groupID, []string{me}, Member, joinSource)
			return
		}
		a := application{GroupID: groupID, FromUserID: me, ReqMsg: reqMsg, JoinSource: joinSource, CreateTime: now()}
		hsetJ("gapp:"+groupID, me, a)
		rdb.SAdd(ctx, "gappsent:"+me, groupID)
		pubAll(append(memberIDs(groupID, Admin), me), "OnGroupApplicationAdded", a)
	})
}

func handleGroupApp(cb base, gid, from, msg string, result int32, kind string) {
	do(cb, func() {
		role(gid, Admin)
		a := handle("gapp:"+gid, from, msg, result)
		if result == 1 {
			addMembers(gid, []string{from}, Member, a.JoinSource)
		}
		pubAll(append(memberIDs(gid, Admin), from), kind, a)
	})
}

func AcceptGroupApplication(callback base, _, groupID, fromUserID, handleMsg string) {
	handleGroupApp(callback, groupID, fromUserID, handleMsg, 1, "OnGroupApplicationAccepted")
}

func RefuseGroupApplication(callback base, _, groupID, fromUserID, handleMsg string) {
	handleGroupApp(callback, groupID, fromUserID, handleMsg, -1, "OnGroupApplicationRejected")
}

func groupApps(cb base, sent bool) {
	run(cb, func() any {
		out := []application{}
		for _, gid := range members(map[bool]string{true: "gappsent:", false: "ug:"}[sent] + login()) {
			admin := !sent && slices.Contains(memberIDs(gid, Admin), me)
			for _, a := range hvals[application]("gapp:" + gid) {
				if sent && a.FromUserID == me || admin {
					out = append(out, a)
				}
			}
		}
		return out
	})
}

func GetRecvGroupApplicationList(callback base, _ string) { groupApps(callback, false) }

func GetSendGroupApplicationList(callback base, _ string) { groupApps(callback, true) }
