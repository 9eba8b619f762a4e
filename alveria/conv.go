package alveria

import (
	"sort"
	"strings"
)

const (
	Single int32 = 1 + iota
	Group
)

const (
	Receive int32 = iota
	NotReceive
)

const (
	AtMe int32 = 1 + iota
	AtAll
)

type conversation struct {
	ConversationID, UserID, GroupID, LatestMsg, DraftText string
	LatestMsgSendTime, DraftTextTime                      int64
	IsPinned, OwnOpt, IsPrivateChat                       bool

	ConversationType, UnreadCount, RecvMsgOpt, BurnDuration, GroupAtType int32
}

func loadConv(uid, id string) (c conversation, isNew bool) {
	if isNew = !hgetJ("conv:"+uid, id, &c); isNew {
		c.ConversationID, c.ConversationType, c.GroupID = id, Group, strings.TrimPrefix(id, "sg_")
		if c.GroupID == id {
			s := strings.TrimPrefix(id, "si_")
			c.ConversationType, c.GroupID, c.UserID = Single, "", strings.TrimSuffix(strings.TrimPrefix(s, uid+"_"), "_"+uid)
			check(convID(Single, uid, c.UserID) == id, ErrNotFound, "unknown conversation %s", id)
		}
	}
	if u, _ := user(uid); !c.OwnOpt {
		c.RecvMsgOpt = u.GlobalRecvMsgOpt
	}
	return
}

func total(uid string) (n int32) {
	for _, id := range must(rdb.HKeys(ctx, "conv:"+uid).Result()) {
		if c, _ := loadConv(uid, id); c.RecvMsgOpt != NotReceive {
			n += c.UnreadCount
		}
	}
	return
}

func shown(c conversation) (conversation, bool) {
	lv, sv := editView(true, nil), editView(false, nil)
	h := historyIn(c.ConversationID, lv, sv)
	if c.LatestMsg = ""; len(h) > 0 {
		c.LatestMsg, c.LatestMsgSendTime = str(h[len(h)-1]), h[len(h)-1].SendTime
	}
	g := max(lv.Gone[c.ConversationID], lv.Gone[""], sv.Gone[c.ConversationID], sv.Gone[""])
	return c, g == 0 || g < c.LatestMsgSendTime
}

func convs(ids []string) []conversation {
	out := each(ids, func(id string) (conversation, bool) {
		c, isNew := loadConv(login(), id)
		c, ok := shown(c)
		return c, ok && !isNew
	})
	sort.SliceStable(out, func(i, j int) bool {
		a, b := out[i], out[j]
		return a.IsPinned && !b.IsPinned || a.IsPinned == b.IsPinned && a.LatestMsgSendTime > b.LatestMsgSendTime
	})
	return out
}

func allConvs() []conversation { return convs(must(rdb.HKeys(ctx, "conv:"+login()).Result())) }

func editConv(cb base, id string, f func(c *conversation)) {
	do(cb, func() {
		c, isNew := loadConv(login(), id)
		check(!isNew, ErrNotFound, "unknown conversation %s", id)
		t := total(me)
		f(&c)
		hsetJ("conv:"+me, id, c)
		c, _ = shown(c)
		pub(me, "OnConversationChanged", []conversation{c})
		if n := total(me); n != t {
			pub(me, "OnTotalUnreadMessageCountChanged", n)
		}
	})
}

func GetConversationIDBySessionType(sourceID string, sessionType int64) string {
	return convID(int32(sessionType), me, sourceID)
}

func GetAllConversationList(callback base, _ string) {
	run(callback, func() any { return allConvs() })
}

func GetConversationListSplit(callback base, _ string, offset, count int64) {
	run(callback, func() any { return page(allConvs(), offset, count) })
}

func GetOneConversation(callback base, _ string, sessionType int64, sourceID string) {
	run(callback, func() any {
		c, isNew := loadConv(login(), convID(int32(sessionType), me, sourceID))
		if isNew {
			hsetJ("conv:"+me, c.ConversationID, c)
			pub(me, "OnNewConversation", []conversation{c})
		}
		c, _ = shown(c)
		return c
	})
}

func GetMultipleConversation(callback base, _, conversationIDList string) {
	run(callback, func() any { return convs(in[[]string](conversationIDList)) })
}

func forget(cb base, id string, local bool) {
	editConv(cb, id, func(c *conversation) {
		c.UnreadCount, c.GroupAtType = 0, 0
		editView(local, func(v *view) { v.Gone[id], v.Cleared[id] = now(), now() })
	})
}

func DeleteConversation(callback base, _, conversationID string) {
	forget(callback, conversationID, true)
}

func DeleteConversationFromLocalAndSvr(callback base, _, conversationID string) {
	forget(callback, conversationID, false)
}

func DeleteAllConversationFromLocal(callback base, _ string) {
	hide(callback, true, func(v *view, t int64) { v.Gone[""], v.Cleared[""] = t, t })
}

func PinConversation(callback base, _, conversationID string, isPinned bool) {
	editConv(callback, conversationID, func(c *conversation) { c.IsPinned = isPinned })
}

func SetConversationDraft(callback base, _, conversationID, draftText string) {
	editConv(callback, conversationID, func(c *conversation) { c.DraftText, c.DraftTextTime = draftText, now() })
}

func SetConversationRecvMessageOpt(callback base, _, conversationID string, status int64) {
	editConv(callback, conversationID, func(c *conversation) { c.RecvMsgOpt, c.OwnOpt = int32(status), true })
}

func SetOneConversationRecvMessageOpt(callback base, _, conversationID string, status int64) {
	SetConversationRecvMessageOpt(callback, "op", conversationID, status)
}

func SetGlobalRecvMessageOpt(callback base, _ string, opt int64) {
	do(callback, func() {
		u, _ := user(login())
		u.GlobalRecvMsgOpt = int32(opt)
		setJ("user:"+me, u)
	})
}

func GetConversationRecvMessageOpt(callback base, _, conversationIDList string) {
	run(callback, func() any {
		return each(in[[]string](conversationIDList), func(id string) (obj, bool) {
			c, _ := loadConv(login(), id)
			return obj{"conversationID": id, "result": c.RecvMsgOpt}, true
		})
	})
}

func SetOneConversationPrivateChat(callback base, _, conversationID string, isPrivate bool) {
	editConv(callback, conversationID, func(c *conversation) { c.IsPrivateChat = isPrivate })
}

func SetOneConversationBurnDuration(callback base, _, conversationID string, burnDuration int32) {
	editConv(callback, conversationID, func(c *conversation) { c.BurnDuration = burnDuration })
}

func ResetConversationGroupAtType(callback base, _, conversationID string) {
	editConv(callback, conversationID, func(c *conversation) { c.GroupAtType = 0 })
}

func GetTotalUnreadMsgCount(callback base, _ string) {
	run(callback, func() any { return total(login()) })
}
