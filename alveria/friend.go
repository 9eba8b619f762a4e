package alveria

import (
	"slices"
)

type userRec struct {
	UserID, Nickname, FaceURL, Ex string

	GlobalRecvMsgOpt int32
	CreateTime       int64
}

type friendInfo struct {
	userRec
	OwnerUserID, Remark string
}

type application struct {
	GroupID, FromUserID, ToUserID, ReqMsg, HandleMsg, HandleUserID string

	JoinSource, HandleResult int32
	CreateTime, HandleTime   int64
}

func user(uid string) (u userRec, ok bool) { ok = getJ("user:"+uid, &u); return }

func users(ids []string) []userRec { return each(ids, user) }

func friends(owner string, ids []string) []friendInfo {
	out := []friendInfo{}
	for _, u := range users(must(rdb.HKeys(ctx, "friend:"+owner).Result())) {
		if f := (friendInfo{u, owner, ""}); (ids == nil || slices.Contains(ids, u.UserID)) && hgetJ("friend:"+owner, u.UserID, &f) {
			f.userRec = u
			out = append(out, f)
		}
	}
	return out
}

func GetSelfUserInfo(callback base, _ string) {
	run(callback, func() any { u, _ := user(login()); return u })
}

func SetSelfInfo(callback base, _, userInfo string) {
	do(callback, func() {
		u, _ := user(login())
		into(userInfo, &u)
		u.UserID = me
		setJ("user:"+me, u)
		pub(me, "OnSelfInfoUpdated", u)
		for _, f := range friends(me, nil) {
			pub(f.UserID, "OnFriendInfoChanged", friends(f.UserID, []string{me}))
		}
	})
}

func GetUsersInfo(callback base, _, userIDList string) {
	run(callback, func() any { login(); return users(in[[]string](userIDList)) })
}

func blocked(owner, uid string) bool { return must(rdb.SIsMember(ctx, "black:"+owner, uid).Result()) }

func AddFriend(callback base, _, userIDReqMsg string) {
	do(callback, func() {
		login()
		a := in[application](userIDReqMsg)
		_, ok := user(a.ToUserID)
		check(ok, ErrNotFound, "no user %s", a.ToUserID)
		check(!blocked(a.ToUserID, me), ErrRefused, "blocked by %s", a.ToUserID)
		a = application{FromUserID: me, ToUserID: a.ToUserID, ReqMsg: a.ReqMsg, CreateTime: now()}
		hsetJ("fapp:"+a.ToUserID, me, a)
		rdb.SAdd(ctx, "fappsent:"+me, a.ToUserID)
		pubAll([]string{me, a.ToUserID}, "OnFriendApplicationAdded", a)
	})
}

func handle(key, field, msg string, result int32) (a application) {
	check(hgetJ(key, field, &a) && a.HandleResult == 0, ErrNotFound, "no application from %s", field)
	a.HandleResult, a.HandleMsg, a.HandleUserID, a.HandleTime = result, msg, me, now()
	hsetJ(key, field, a)
	return
}

func handleFriendApp(cb base, req string, result int32, kind string) {
	do(cb, func() {
		r := in[application](req)
		a := handle("fapp:"+login(), r.ToUserID, r.HandleMsg, result)
		pubAll([]string{me, a.FromUserID}, kind, a)
		if result == 1 {
			for _, p := range [][2]string{{me, a.FromUserID}, {a.FromUserID, me}} {
				hsetJ("friend:"+p[0], p[1], friendInfo{})
				pub(p[0], "OnFriendAdded", friends(p[0], []string{p[1]})[0])
			}
		}
	})
}

func AcceptFriendApplication(callback base, _, userIDHandleMsg string) {
	handleFriendApp(callback, userIDHandleMsg, 1, "OnFriendApplicationAccepted")
}

func RefuseFriendApplication(callback base, _, userIDHandleMsg string) {
	handleFriendApp(callback, userIDHandleMsg, -1, "OnFriendApplicationRejected")
}

func GetRecvFriendApplicationList(callback base, _ string) {
	run(callback, func() any { return hvals[application]("fapp:" + login()) })
}

func GetSendFriendApplicationList(callback base, _ string) {
	run(callback, func() any {
		return each(members("fappsent:"+login()), func(to string) (a application, ok bool) { ok = hgetJ("fapp:"+to, me, &a); return })
	})
}

func GetFriendList(callback base, _ string) {
	run(callback, func() any { return friends(login(), nil) })
}

func GetDesignatedFriendsInfo(callback base, _, userIDList string) {
	run(callback, func() any { return friends(login(), in[[]string](userIDList)) })
}

func CheckFriend(callback base, _, friendUserIDList string) {
	run(callback, func() any {
		return each(in[[]string](friendUserIDList), func(id string) (obj, bool) {
			return obj{"userID": id, "result": len(friends(login(), []string{id}))}, true
		})
	})
}

func oneFriend(uid string) friendInfo {
	f := friends(login(), []string{uid})
	check(len(f) == 1, ErrNotFound, "%s is no friend", uid)
	return f[0]
}

func SetFriendRemark(callback base, _, callbackData string) {
	do(callback, func() {
		r := in[struct{ ToUserID, Remark string }](callbackData)
		f := oneFriend(r.ToUserID)
		f.Remark = r.Remark
		hsetJ("friend:"+me, r.ToUserID, f)
		pub(me, "OnFriendInfoChanged", f)
	})
}

func DeleteFriend(callback base, _, callbackData string) {
	do(callback, func() {
		f := oneFriend(callbackData)
		rdb.HDel(ctx, "friend:"+me, callbackData)
		pubAll([]string{me, callbackData}, "OnFriendDeleted", f)
	})
}

func SearchFriends(callback base, _, searchFriendsParam string) {
	run(callback, func() any {
		p := in[search](searchFriendsParam)
		return slices.DeleteFunc(friends(login(), nil), func(f friendInfo) bool {
			return !hit(p.KeywordList, p.IsSearchUserID, f.UserID, p.IsSearchNickname, f.Nickname, p.IsSearchRemark, f.Remark)
		})
	})
}

func black(cb base, uid string, add bool) {
	do(cb, func() {
		u, ok := user(uid)
		check(ok, ErrNotFound, "no user %s", uid)
		if add {
			rdb.SAdd(ctx, "black:"+login(), uid)
		} else {
			check(must(rdb.SRem(ctx, "black:"+login(), uid).Result()) == 1, ErrNotFound, "%s is not blocked", uid)
		}
		pub(me, map[bool]string{true: "OnBlackAdded", false: "OnBlackDeleted"}[add], friendInfo{u, me, ""})
	})
}

func AddBlack(callback base, _, callbackData string) { black(callback, callbackData, true) }

func RemoveBlack(callback base, _, callbackData string) { black(callback, callbackData, false) }

func GetBlackList(callback base, _ string) {
	run(callback, func() any {
		return each(members("black:"+login()), func(id string) (friendInfo, bool) { u, ok := user(id); return friendInfo{u, me, ""}, ok })
	})
}
