package alveria

import (
	"slices"
	"sort"

	"example.com/imcore/branovo"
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

const (
	FilterAll int32 = iota
	FilterOwner
	FilterAdmin
	FilterMember
)

type groupRec struct {
	GroupID           string `json:"groupID"`
	GroupName         string `json:"groupName"`
	Notification      string `json:"notification"`
	Introduction      string `json:"introduction"`
	FaceURL           string `json:"faceURL"`
	Ex                string `json:"ex"`
	GroupType         int32  `json:"groupType"`
	OwnerUserID       string `json:"ownerUserID"`
	CreatorUserID     string `json:"creatorUserID"`
	CreateTime        int64  `json:"createTime"`
	MemberCount       int64  `json:"memberCount"`
	Status            int32  `json:"status"`
	NeedVerification  int32  `json:"needVerification"`
	LookMemberInfo    int32  `json:"lookMemberInfo"`
	ApplyMemberFriend int32  `json:"applyMemberFriend"`
}

type groupMember struct {
	GroupID       string `json:"groupID"`
	UserID        string `json:"userID"`
	Nickname      string `json:"nickname"`
	FaceURL       string `json:"faceURL"`
	RoleLevel     int32  `json:"roleLevel"`
	JoinTime      int64  `json:"joinTime"`
	JoinSource    int32  `json:"joinSource"`
	InviterUserID string `json:"inviterUserID"`
	MuteEndTime   int64  `json:"muteEndTime"`
}

type groupApp struct {
	GroupID      string `json:"groupID"`
	FromUserID   string `json:"fromUserID"`
	ReqMsg       string `json:"reqMsg"`
	JoinSource   int32  `json:"joinSource"`
	ReqTime      int64  `json:"reqTime"`
	HandleResult int32  `json:"handleResult"`
	HandleMsg    string `json:"handledMsg"`
	HandleUserID string `json:"handleUserID"`
	HandleTime   int64  `json:"handledTime"`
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
	return append([]groupMember{}, l...)
}

func memberIDs(gid string) (ids []string) {
	for _, m := range groupMembers(gid) {
		ids = append(ids, m.UserID)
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

func addMembers(g groupRec, ids []string, roleLevel, source int32) {
	for _, id := range ids {
		u, ok := user(id)
		check(ok, ErrNotFound, "no user %s", id)
		m := groupMember{GroupID: g.GroupID, UserID: id, Nickname: u.Nickname, FaceURL: u.FaceURL, RoleLevel: roleLevel, JoinTime: now(), JoinSource: source, InviterUserID: me}
		if id == g.OwnerUserID {
			m.RoleLevel = Owner
		}
		hsetJ("gm:"+g.GroupID, id, m)
		rdb.SAdd(ctx, "ug:"+id, g.GroupID)
		pub(id, "OnJoinedGroupAdded", group(g.GroupID))
		pubAll(memberIDs(g.GroupID), "OnGroupMemberAdded", m)
	}
}

func removeMembers(gid string, ids []string) {
	for _, id := range ids {
		m := member(gid, id)
		rdb.HDel(ctx, "gm:"+gid, id)
		rdb.SRem(ctx, "ug:"+id, gid)
		pub(id, "OnJoinedGroupDeleted", group(gid))
		pubAll(memberIDs(gid), "OnGroupMemberDeleted", m)
	}
}

func CreateGroup(callback branovo.Base, operationID, groupReq, callbackData string) {
	run(callback, func() any {
		g := in[groupRec](groupReq)
		if g.GroupID == "" {
			g.GroupID = newID()[:10]
		}
		check(must(rdb.Exists(ctx, "group:"+g.GroupID).Result()) == 0, ErrArgs, "group %s exists", g.GroupID)
		g.OwnerUserID, g.CreatorUserID, g.CreateTime, g.Status = login(), me, now(), GroupOK
		setJ("group:"+g.GroupID, g)
		addMembers(g, []string{me}, Owner, 0)
		for _, m := range in[[]groupMember](callbackData) {
			addMembers(g, []string{m.UserID}, max(m.RoleLevel, Member), 0)
		}
		return group(g.GroupID)
	})
}

func GetJoinedGroupList(callback branovo.Base, operationID string) {
	run(callback, func() any { return groups(members("ug:" + login())) })
}

func groups(ids []string) []groupRec {
	out := []groupRec{}
	for _, id := range ids {
		if must(rdb.Exists(ctx, "group:"+id).Result()) == 1 {
			out = append(out, group(id))
		}
	}
	return out
}

func GetGroupsInfo(callback branovo.Base, operationID, groupIDList string) {
	run(callback, func() any { login(); return groups(in[[]string](groupIDList)) })
}

// editGroup changes a group's info, as a member of at least the given role, and reports it.
func editGroup(cb branovo.Base, gid string, min int32, f func(g *groupRec)) {
	run(cb, func() any {
		g := role(gid, min)
		f(&g)
		g.GroupID = gid
		setJ("group:"+gid, g)
		pubAll(memberIDs(gid), "OnGroupInfoChanged", g)
		return ""
	})
}

func SetGroupInfo(callback branovo.Base, operationID, groupInfo, groupID string) {
	editGroup(callback, groupID, Member, func(g *groupRec) {
		owner, status := g.OwnerUserID, g.Status
		into(groupInfo, g)
		g.OwnerUserID, g.Status = owner, status
	})
}

func SetGroupVerification(callback branovo.Base, operationID, groupID string, verification int32) {
	editGroup(callback, groupID, Member, func(g *groupRec) { g.NeedVerification = verification })
}

func SetGroupLookMemberInfo(callback branovo.Base, operationID, groupID string, rule int32) {
	editGroup(callback, groupID, Member, func(g *groupRec) { g.LookMemberInfo = rule })
}

func SetGroupApplyMemberFriend(callback branovo.Base, operationID, groupID string, rule int32) {
	editGroup(callback, groupID, Member, func(g *groupRec) { g.ApplyMemberFriend = rule })
}

func ChangeGroupMute(callback branovo.Base, operationID, groupID string, isMute bool) {
	editGroup(callback, groupID, Admin, func(g *groupRec) { g.Status = map[bool]int32{true: GroupMuted}[isMute] })
}

func SearchGroups(callback branovo.Base, operationID, searchGroupParam string) {
	run(callback, func() any {
		p := in[struct {
			KeywordList                        []string
			IsSearchGroupID, IsSearchGroupName bool
		}](searchGroupParam)
		out := []groupRec{}
		for _, g := range groups(members("ug:" + login())) {
			if hit(p.KeywordList, p.IsSearchGroupID, g.GroupID, p.IsSearchGroupName, g.GroupName) {
				out = append(out, g)
			}
		}
		return out
	})
}

func QuitGroup(callback branovo.Base, operationID, groupID string) {
	run(callback, func() any { role(groupID, Member); removeMembers(groupID, []string{me}); return "" })
}

func DismissGroup(callback branovo.Base, operationID, groupID string) {
	run(callback, func() any {
		g := role(groupID, Owner)
		g.Status = GroupDismissed
		setJ("group:"+groupID, g)
		for _, id := range memberIDs(groupID) {
			rdb.SRem(ctx, "ug:"+id, groupID)
			pub(id, "OnJoinedGroupDeleted", g)
		}
		return ""
	})
}

func GetGroupMemberList(callback branovo.Base, operationID, groupID string, filter, offset, count int32) {
	run(callback, func() any {
		role(groupID, Member)
		out := []groupMember{}
		want := map[int32]int32{FilterOwner: Owner, FilterAdmin: Admin, FilterMember: Member}[filter]
		for _, m := range groupMembers(groupID) {
			if want == 0 || m.RoleLevel == want {
				out = append(out, m)
			}
		}
		return page(out, int64(offset), int64(count))
	})
}

func GetGroupMemberListByJoinTimeFilter(callback branovo.Base, operationID, groupID string, offset, count int32, joinTimeBegin, joinTimeEnd int64, userIDList string) {
	run(callback, func() any {
		role(groupID, Member)
		ids := in[[]string](userIDList)
		out := []groupMember{}
		for _, m := range groupMembers(groupID) {
			if m.JoinTime >= joinTimeBegin && (joinTimeEnd == 0 || m.JoinTime <= joinTimeEnd) && (len(ids) == 0 || slices.Contains(ids, m.UserID)) {
				out = append(out, m)
			}
		}
		return page(out, int64(offset), int64(count))
	})
}

func GetGroupMemberOwnerAndAdmin(callback branovo.Base, operationID, groupID string) {
	run(callback, func() any {
		role(groupID, Member)
		out := []groupMember{}
		for _, m := range groupMembers(groupID) {
			if m.RoleLevel >= Admin {
				out = append(out, m)
			}
		}
		return out
	})
}

func GetGroupMembersInfo(callback branovo.Base, operationID, groupID, memberList string) {
	run(callback, func() any {
		role(groupID, Member)
		out := []groupMember{}
		for _, id := range in[[]string](memberList) {
			var m groupMember
			if hgetJ("gm:"+groupID, id, &m) {
				out = append(out, m)
			}
		}
		return out
	})
}

func SearchGroupMembers(callback branovo.Base, operationID, searchParam string) {
	run(callback, func() any {
		p := in[struct {
			GroupID                                string
			KeywordList                            []string
			IsSearchUserID, IsSearchMemberNickname bool
			Offset, Count                          int64
		}](searchParam)
		role(p.GroupID, Member)
		out := []groupMember{}
		for _, m := range groupMembers(p.GroupID) {
			if hit(p.KeywordList, p.IsSearchUserID, m.UserID, p.IsSearchMemberNickname, m.Nickname) {
				out = append(out, m)
			}
		}
		return page(out, p.Offset, p.Count)
	})
}

func InviteUserToGroup(callback branovo.Base, operationID, groupID, reason, userIDList string) {
	run(callback, func() any { addMembers(role(groupID, Member), in[[]string](userIDList), Member, 2); return "" })
}

func KickGroupMember(callback branovo.Base, operationID, groupID, reason, userIDList string) {
	run(callback, func() any {
		role(groupID, Admin)
		ids := in[[]string](userIDList)
		for _, id := range ids {
			check(member(groupID, id).RoleLevel < member(groupID, me).RoleLevel, ErrPerm, "cannot kick %s", id)
		}
		removeMembers(groupID, ids)
		return ""
	})
}

// editMember changes one member, as a member of at least the given role, and reports it.
func editMember(gid, uid string, min int32, f func(m *groupMember)) {
	role(gid, min)
	m := member(gid, uid)
	f(&m)
	hsetJ("gm:"+gid, uid, m)
	pubAll(memberIDs(gid), "OnGroupMemberInfoChanged", m)
}

func TransferGroupOwner(callback branovo.Base, operationID, groupID, newOwnerUserID string) {
	run(callback, func() any {
		g := role(groupID, Owner)
		editMember(groupID, newOwnerUserID, Owner, func(m *groupMember) { m.RoleLevel = Owner })
		editMember(groupID, me, Owner, func(m *groupMember) { m.RoleLevel = Member })
		g.OwnerUserID = newOwnerUserID
		setJ("group:"+groupID, g)
		pubAll(memberIDs(groupID), "OnGroupInfoChanged", g)
		return ""
	})
}

func SetGroupMemberRoleLevel(callback branovo.Base, operationID, groupID, userID string, roleLevel int64) {
	run(callback, func() any {
		check(roleLevel < int64(Owner), ErrArgs, "transfer the group to make an owner")
		editMember(groupID, userID, Admin, func(m *groupMember) {
			check(m.RoleLevel < Owner, ErrPerm, "cannot change the owner")
			m.RoleLevel = int32(roleLevel)
		})
		return ""
	})
}

func SetGroupMemberNickname(callback branovo.Base, operationID, groupID, userID, groupMemberNickname string) {
	run(callback, func() any {
		min := Member
		if userID != login() {
			min = Admin
		}
		editMember(groupID, userID, min, func(m *groupMember) { m.Nickname = groupMemberNickname })
		return ""
	})
}

func ChangeGroupMemberMute(callback branovo.Base, operationID, groupID, userID string, mutedSeconds int64) {
	run(callback, func() any {
		editMember(groupID, userID, Admin, func(m *groupMember) {
			m.MuteEndTime = 0
			if mutedSeconds > 0 {
				m.MuteEndTime = now() + mutedSeconds*1000
			}
		})
		return ""
	})
}

func admins(gid string) (ids []string) {
	for _, m := range groupMembers(gid) {
		if m.RoleLevel >= Admin {
			ids = append(ids, m.UserID)
		}
	}
	return
}

func JoinGroup(callback branovo.Base, operationID, groupID, reqMsg string, joinSource int32) {
	run(callback, func() any {
		g := group(groupID)
		check(g.Status != GroupDismissed, ErrRefused, "group %s is dismissed", groupID)
		check(!must(rdb.HExists(ctx, "gm:"+groupID, login()).Result()), ErrArgs, "already in group %s", groupID)
		if g.NeedVerification == 0 {
			addMembers(g, []string{me}, Member, joinSource)
			return ""
		}
		a := groupApp{GroupID: groupID, FromUserID: me, ReqMsg: reqMsg, JoinSource: joinSource, ReqTime: now()}
		hsetJ("gapp:"+groupID, me, a)
		rdb.SAdd(ctx, "gappsent:"+me, groupID)
		pubAll(append(admins(groupID), me), "OnGroupApplicationAdded", a)
		return ""
	})
}

func handleGroupApp(cb branovo.Base, gid, from, msg string, result int32, kind string) {
	run(cb, func() any {
		g := role(gid, Admin)
		var a groupApp
		check(hgetJ("gapp:"+gid, from, &a) && a.HandleResult == 0, ErrNotFound, "no application from %s", from)
		a.HandleResult, a.HandleMsg, a.HandleUserID, a.HandleTime = result, msg, me, now()
		hsetJ("gapp:"+gid, from, a)
		if result == 1 {
			addMembers(g, []string{from}, Member, a.JoinSource)
		}
		pubAll(append(admins(gid), from), kind, a)
		return ""
	})
}

func AcceptGroupApplication(callback branovo.Base, operationID, groupID, fromUserID, handleMsg string) {
	handleGroupApp(callback, groupID, fromUserID, handleMsg, 1, "OnGroupApplicationAccepted")
}

func RefuseGroupApplication(callback branovo.Base, operationID, groupID, fromUserID, handleMsg string) {
	handleGroupApp(callback, groupID, fromUserID, handleMsg, -1, "OnGroupApplicationRejected")
}

func GetRecvGroupApplicationList(callback branovo.Base, operationID string) {
	run(callback, func() any {
		out := []groupApp{}
		for _, gid := range members("ug:" + login()) {
			if slices.Contains(admins(gid), me) {
				out = append(out, hvals[groupApp]("gapp:"+gid)...)
			}
		}
		return out
	})
}

func GetSendGroupApplicationList(callback branovo.Base, operationID string) {
	run(callback, func() any {
		out := []groupApp{}
		for _, gid := range members("gappsent:" + login()) {
			var a groupApp
			if hgetJ("gapp:"+gid, me, &a) {
				out = append(out, a)
			}
		}
		return out
	})
}
