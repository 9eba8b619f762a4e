package alveria

import (
	"slices"
	"sort"
)

const (
	Member int32 = 20
	Admin  int32 = 60
	Owner  int32 = 100
)

const (
	GroupOK        int32 = 0
	GroupDismissed int32 = 2
	GroupMuted     int32 = 3
)

type groupRec struct {
	GroupID, GroupName, Notification, Introduction, FaceURL, Ex, OwnerUserID string
	CreateTime, MemberCount                                                  int64
	Status, NeedVerification, LookMemberInfo, ApplyMemberFriend              int32
}

type groupMember struct {
	GroupID, UserID, Nickname string
	RoleLevel                 int32
	JoinTime                  int64
	JoinSource                int32
	MuteEndTime               int64
}

func group(gid string) (g groupRec) {
	check(getJ("group:"+gid, &g), ErrNotFound, "no group %s", gid)
	g.MemberCount = must(rdb.HLen(ctx, "gm:"+gid).Result())
	return
}

func member(gid, uid string) (m groupMember) {
	check(hgetJ("gm:"+gid, uid, &m), ErrPerm, "%s is not in group %s", uid, gid)
	return
}

func groupMembers(gid string) []groupMember {
	l := hvals[groupMember]("gm:" + gid)
	sort.Slice(l, func(i, j int) bool {
		return l[i].RoleLevel > l[j].RoleLevel || l[i].RoleLevel == l[j].RoleLevel && l[i].JoinTime < l[j].JoinTime
	})
	return l
}

// memberIDs lists the members whose role is at least min.
func memberIDs(gid string, min int32) (ids []string) {
	for _, m := range groupMembers(gid) {
		if m.RoleLevel >= min {
			ids = append(ids, m.UserID)
		}
	}
	return
}

// role checks that the user may act in the group with at least the given role.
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
		m := groupMember{gid, id, u.Nickname, roleLevel, now(), source, 0}
		hsetJ("gm:"+gid, id, m)
		rdb.SAdd(ctx, "ug:"+id, gid)
		pub(id, "OnJoinedGroupAdded", group(gid))
		pubAll(memberIDs(gid, 0), "OnGroupMemberAdded", m)
	}
}

func CreateGroup(callback base, _, groupReq, callbackData string) {
	run(callback, func() any {
		g := in[groupRec](groupReq)
		if g.GroupID == "" {
			g.GroupID = newID()[:10]
		}
		check(must(rdb.Exists(ctx, "group:"+g.GroupID).Result()) == 0, ErrArgs, "group %s exists", g.GroupID)
		g.OwnerUserID, g.CreateTime, g.Status = login(), now(), GroupOK
		setJ("group:"+g.GroupID, g)
		addMembers(g.GroupID, []string{me}, Owner, 0)
		for _, m := range in[[]groupMember](callbackData) {
			addMembers(g.GroupID, []string{m.UserID}, max(m.RoleLevel, Member), 0)
		}
		return group(g.GroupID)
	})
}

func groups(ids []string) []groupRec {
	out := []groupRec{}
	for _, id := range ids {
		var g groupRec
		if getJ("group:"+id, &g) {
			out = append(out, group(id))
		}
	}
	return out
}

func GetJoinedGroupList(callback base, _ string) {
	run(callback, func() any { return groups(members("ug:" + login())) })
}

func GetGroupsInfo(callback base, _, groupIDList string) {
	run(callback, func() any { login(); return groups(in[[]string](groupIDList)) })
}

// editGroup changes a group's info, as a member of at least the given role, and reports it.
func editGroup(cb base, gid string, min int32, f func(g *groupRec)) {
	do(cb, func() {
		g := role(gid, min)
		f(&g)
		g.GroupID = gid
		setJ("group:"+gid, g)
		pubAll(memberIDs(gid, 0), "OnGroupInfoChanged", g)
	})
}

func SetGroupInfo(callback base, _, groupInfo, groupID string) {
	editGroup(callback, groupID, Member, func(g *groupRec) {
		owner, status := g.OwnerUserID, g.Status
		into(groupInfo, g)
		g.OwnerUserID, g.Status = owner, status
	})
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

func SearchGroups(callback base, _, searchGroupParam string) {
	run(callback, func() any {
		p := in[struct {
			KeywordList                        []string
			IsSearchGroupID, IsSearchGroupName bool
		}](searchGroupParam)
		return slices.DeleteFunc(groups(members("ug:"+login())), func(g groupRec) bool {
			return !hit(p.KeywordList, p.IsSearchGroupID, g.GroupID, p.IsSearchGroupName, g.GroupName)
		})
	})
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

func QuitGroup(callback base, _, groupID string) {
	do(callback, func() { role(groupID, Member); removeMembers(groupID, []string{me}) })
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

// listMembers returns a page of the group's members that keep picks.
func listMembers(cb base, gid string, offset, count int64, keep func(m groupMember) bool) {
	run(cb, func() any {
		role(gid, Member)
		return page(slices.DeleteFunc(groupMembers(gid), func(m groupMember) bool { return !keep(m) }), offset, count)
	})
}

func GetGroupMemberList(callback base, _, groupID string, filter, offset, count int32) {
	want := []int32{0, Owner, Admin, Member}[filter]
	listMembers(callback, groupID, int64(offset), int64(count), func(m groupMember) bool { return want == 0 || m.RoleLevel == want })
}

func GetGroupMemberListByJoinTimeFilter(callback base, _, groupID string, offset, count int32, joinTimeBegin, joinTimeEnd int64, userIDList string) {
	ids := in[[]string](userIDList)
	listMembers(callback, groupID, int64(offset), int64(count), func(m groupMember) bool {
		return m.JoinTime >= joinTimeBegin && (joinTimeEnd == 0 || m.JoinTime <= joinTimeEnd) && (len(ids) == 0 || slices.Contains(ids, m.UserID))
	})
}

func GetGroupMemberOwnerAndAdmin(callback base, _, groupID string) {
	listMembers(callback, groupID, 0, 0, func(m groupMember) bool { return m.RoleLevel >= Admin })
}

func GetGroupMembersInfo(callback base, _, groupID, memberList string) {
	ids := in[[]string](memberList)
	listMembers(callback, groupID, 0, 0, func(m groupMember) bool { return slices.Contains(ids, m.UserID) })
}

func SearchGroupMembers(callback base, _, searchParam string) {
	p := in[struct {
		GroupID                                string
		KeywordList                            []string
		IsSearchUserID, IsSearchMemberNickname bool
		Offset, Count                          int64
	}](searchParam)
	listMembers(callback, p.GroupID, p.Offset, p.Count, func(m groupMember) bool {
		return hit(p.KeywordList, p.IsSearchUserID, m.UserID, p.IsSearchMemberNickname, m.Nickname)
	})
}

func InviteUserToGroup(callback base, _, groupID, reason, userIDList string) {
	do(callback, func() { role(groupID, Member); addMembers(groupID, in[[]string](userIDList), Member, 2) })
}

func KickGroupMember(callback base, _, groupID, reason, userIDList string) {
	do(callback, func() {
		role(groupID, Admin)
		ids := in[[]string](userIDList)
		for _, id := range ids {
			check(member(groupID, id).RoleLevel < member(groupID, me).RoleLevel, ErrPerm, "cannot kick %s", id)
		}
		removeMembers(groupID, ids)
	})
}

// editMember changes one member, as a member of at least the given role, and reports it.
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
		g := group(groupID)
		g.OwnerUserID = newOwnerUserID
		setJ("group:"+groupID, g)
		pubAll(memberIDs(groupID, 0), "OnGroupInfoChanged", g)
	})
}

func SetGroupMemberRoleLevel(callback base, _, groupID, userID string, roleLevel int64) {
	editMember(callback, groupID, userID, Admin, func(m *groupMember) {
		check(m.RoleLevel < Owner && roleLevel < int64(Owner), ErrPerm, "transfer the group to change its owner")
		m.RoleLevel = int32(roleLevel)
	})
}

func SetGroupMemberNickname(callback base, _, groupID, userID, groupMemberNickname string) {
	editMember(callback, groupID, userID, map[bool]int32{true: Member, false: Admin}[userID == me], func(m *groupMember) {
		m.Nickname = groupMemberNickname
	})
}

func ChangeGroupMemberMute(callback base, _, groupID, userID string, mutedSeconds int64) {
	editMember(callback, groupID, userID, Admin, func(m *groupMember) {
		m.MuteEndTime = map[bool]int64{true: now() + mutedSeconds*1000}[mutedSeconds > 0]
	})
}

func JoinGroup(callback base, _, groupID, reqMsg string, joinSource int32) {
	do(callback, func() {
		g := group(groupID)
		check(g.Status != GroupDismissed, ErrRefused, "group %s is dismissed", groupID)
		check(!must(rdb.HExists(ctx, "gm:"+groupID, login()).Result()), ErrArgs, "already in group %s", groupID)
		if g.NeedVerification == 0 {
			addMembers(groupID, []string{me}, Member, joinSource)
		} else {
			a := application{GroupID: groupID, FromUserID: me, ReqMsg: reqMsg, JoinSource: joinSource, CreateTime: now()}
			hsetJ("gapp:"+groupID, me, a)
			rdb.SAdd(ctx, "gappsent:"+me, groupID)
			pubAll(append(memberIDs(groupID, Admin), me), "OnGroupApplicationAdded", a)
		}
	})
}

func handleGroupApp(cb base, gid, from, msg string, result int32, kind string) {
	do(cb, func() {
		role(gid, Admin)
		var a application
		check(hgetJ("gapp:"+gid, from, &a) && a.HandleResult == 0, ErrNotFound, "no application from %s", from)
		a.HandleResult, a.HandleMsg, a.HandleUserID, a.HandleTime = result, msg, me, now()
		hsetJ("gapp:"+gid, from, a)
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

func groupApps(gids []string, f func(gid string) []application) []application {
	out := []application{}
	for _, gid := range gids {
		out = append(out, f(gid)...)
	}
	return out
}

func GetRecvGroupApplicationList(callback base, _ string) {
	run(callback, func() any {
		return groupApps(members("ug:"+login()), func(gid string) []application {
			if !slices.Contains(memberIDs(gid, Admin), me) {
				return nil
			}
			return hvals[application]("gapp:" + gid)
		})
	})
}

func GetSendGroupApplicationList(callback base, _ string) {
	run(callback, func() any {
		return groupApps(members("gappsent:"+login()), func(gid string) []application {
			var a application
			if !hgetJ("gapp:"+gid, me, &a) {
				return nil
			}
			return []application{a}
		})
	})
}
