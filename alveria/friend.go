package alveria

import "example.com/imcore/branovo"

type userRec struct {
	UserID           string `json:"userID"`
	Nickname         string `json:"nickname"`
	FaceURL          string `json:"faceURL"`
	Gender           int32  `json:"gender"`
	PhoneNumber      string `json:"phoneNumber"`
	Birth            int64  `json:"birth"`
	Email            string `json:"email"`
	Ex               string `json:"ex"`
	CreateTime       int64  `json:"createTime"`
	GlobalRecvMsgOpt int32  `json:"globalRecvMsgOpt"`
}

type friendInfo struct {
	userRec
	OwnerUserID string `json:"ownerUserID"`
	Remark      string `json:"remark"`
	AddTime     int64  `json:"addTime"`
}

type friendApp struct {
	FromUserID   string `json:"fromUserID"`
	ToUserID     string `json:"toUserID"`
	ReqMsg       string `json:"reqMsg"`
	HandleMsg    string `json:"handleMsg"`
	HandleResult int32  `json:"handleResult"`
	CreateTime   int64  `json:"createTime"`
	HandleTime   int64  `json:"handleTime"`
}

func user(uid string) (u userRec, ok bool) { ok = getJ("user:"+uid, &u); return }

func users(ids []string) []userRec {
	out := []userRec{}
	for _, id := range ids {
		if u, ok := user(id); ok {
			out = append(out, u)
		}
	}
	return out
}

func friendOf(owner, uid string) (f friendInfo, ok bool) {
	if ok = hgetJ("friend:"+owner, uid, &f); ok {
		f.userRec, _ = user(uid)
	}
	return
}

func friends(owner string, ids []string) []friendInfo {
	out := []friendInfo{}
	for _, id := range ids {
		if f, ok := friendOf(owner, id); ok {
			out = append(out, f)
		}
	}
	return out
}

func friendIDs(owner string) []string { return must(rdb.HKeys(ctx, "friend:"+owner).Result()) }

func GetSelfUserInfo(callback branovo.Base, operationID string) {
	run(callback, func() any { u, _ := user(login()); return u })
}

func SetSelfInfo(callback branovo.Base, operationID, userInfo string) {
	run(callback, func() any {
		u, _ := user(login())
		into(userInfo, &u)
		u.UserID = me
		setJ("user:"+me, u)
		pub(me, "OnSelfInfoUpdated", u)
		for _, f := range friendIDs(me) {
			if fr, ok := friendOf(f, me); ok {
				pub(f, "OnFriendInfoChanged", fr)
			}
		}
		return ""
	})
}

func GetUsersInfo(callback branovo.Base, operationID, userIDList string) {
	run(callback, func() any { login(); return users(in[[]string](userIDList)) })
}

func blocked(owner, uid string) bool { return must(rdb.SIsMember(ctx, "black:"+owner, uid).Result()) }

func saveApp(a friendApp) {
	hsetJ("fapp:"+a.ToUserID, a.FromUserID, a)
	hsetJ("fappsent:"+a.FromUserID, a.ToUserID, a)
}

func AddFriend(callback branovo.Base, operationID, userIDReqMsg string) {
	run(callback, func() any {
		r := in[struct{ ToUserID, ReqMsg string }](userIDReqMsg)
		_, ok := user(r.ToUserID)
		check(ok && r.ToUserID != login(), ErrNotFound, "no user %s", r.ToUserID)
		check(!blocked(r.ToUserID, me), ErrRefused, "blocked by %s", r.ToUserID)
		a := friendApp{FromUserID: me, ToUserID: r.ToUserID, ReqMsg: r.ReqMsg, CreateTime: now()}
		saveApp(a)
		pubAll([]string{me, a.ToUserID}, "OnFriendApplicationAdded", a)
		return ""
	})
}

func handleFriendApp(cb branovo.Base, req string, result int32, kind string) {
	run(cb, func() any {
		r := in[struct{ ToUserID, HandleMsg string }](req)
		var a friendApp
		check(hgetJ("fapp:"+login(), r.ToUserID, &a) && a.HandleResult == 0, ErrNotFound, "no application from %s", r.ToUserID)
		a.HandleResult, a.HandleMsg, a.HandleTime = result, r.HandleMsg, now()
		saveApp(a)
		pubAll([]string{me, a.FromUserID}, kind, a)
		if result == 1 {
			for _, p := range [][2]string{{me, a.FromUserID}, {a.FromUserID, me}} {
				hsetJ("friend:"+p[0], p[1], friendInfo{OwnerUserID: p[0], AddTime: now()})
				f, _ := friendOf(p[0], p[1])
				pub(p[0], "OnFriendAdded", f)
			}
		}
		return ""
	})
}

func AcceptFriendApplication(callback branovo.Base, operationID, userIDHandleMsg string) {
	handleFriendApp(callback, userIDHandleMsg, 1, "OnFriendApplicationAccepted")
}

func RefuseFriendApplication(callback branovo.Base, operationID, userIDHandleMsg string) {
	handleFriendApp(callback, userIDHandleMsg, -1, "OnFriendApplicationRejected")
}

func GetRecvFriendApplicationList(callback branovo.Base, operationID string) {
	run(callback, func() any { return append([]friendApp{}, hvals[friendApp]("fapp:"+login())...) })
}

func GetSendFriendApplicationList(callback branovo.Base, operationID string) {
	run(callback, func() any { return append([]friendApp{}, hvals[friendApp]("fappsent:"+login())...) })
}

func GetFriendList(callback branovo.Base, operationID string) {
	run(callback, func() any { return friends(login(), friendIDs(me)) })
}

func GetDesignatedFriendsInfo(callback branovo.Base, operationID, userIDList string) {
	run(callback, func() any { return friends(login(), in[[]string](userIDList)) })
}

func CheckFriend(callback branovo.Base, operationID, friendUserIDList string) {
	run(callback, func() any {
		type res struct {
			UserID string `json:"userID"`
			Result int32  `json:"result"`
		}
		out := []res{}
		for _, id := range in[[]string](friendUserIDList) {
			_, ok := friendOf(login(), id)
			out = append(out, res{id, map[bool]int32{true: 1}[ok]})
		}
		return out
	})
}

func SetFriendRemark(callback branovo.Base, operationID, callbackData string) {
	run(callback, func() any {
		r := in[struct{ ToUserID, Remark string }](callbackData)
		f, ok := friendOf(login(), r.ToUserID)
		check(ok, ErrNotFound, "%s is no friend", r.ToUserID)
		f.Remark = r.Remark
		hsetJ("friend:"+me, r.ToUserID, f)
		pub(me, "OnFriendInfoChanged", f)
		return ""
	})
}

func DeleteFriend(callback branovo.Base, operationID, callbackData string) {
	run(callback, func() any {
		f, ok := friendOf(login(), callbackData)
		check(ok, ErrNotFound, "%s is no friend", callbackData)
		rdb.HDel(ctx, "friend:"+me, callbackData)
		pubAll([]string{me, callbackData}, "OnFriendDeleted", f)
		return ""
	})
}

func SearchFriends(callback branovo.Base, operationID, searchFriendsParam string) {
	run(callback, func() any {
		p := in[struct {
			KeywordList                                      []string
			IsSearchUserID, IsSearchNickname, IsSearchRemark bool
		}](searchFriendsParam)
		out := []friendInfo{}
		for _, f := range friends(login(), friendIDs(me)) {
			if hit(p.KeywordList, p.IsSearchUserID, f.UserID, p.IsSearchNickname, f.Nickname, p.IsSearchRemark, f.Remark) {
				out = append(out, f)
			}
		}
		return out
	})
}

type blackInfo struct {
	userRec
	OwnerUserID string `json:"ownerUserID"`
}

func black(cb branovo.Base, uid string, add bool) {
	run(cb, func() any {
		u, ok := user(uid)
		check(ok, ErrNotFound, "no user %s", uid)
		b := blackInfo{u, login()}
		if add {
			rdb.SAdd(ctx, "black:"+me, uid)
			pub(me, "OnBlackAdded", b)
		} else {
			check(must(rdb.SRem(ctx, "black:"+me, uid).Result()) == 1, ErrNotFound, "%s is not blocked", uid)
			pub(me, "OnBlackDeleted", b)
		}
		return ""
	})
}

func AddBlack(callback branovo.Base, operationID, callbackData string) {
	black(callback, callbackData, true)
}

func RemoveBlack(callback branovo.Base, operationID, callbackData string) {
	black(callback, callbackData, false)
}

func GetBlackList(callback branovo.Base, operationID string) {
	run(callback, func() any {
		out := []blackInfo{}
		for _, u := range users(members("black:" + login())) {
			out = append(out, blackInfo{u, me})
		}
		return out
	})
}
