package alveria

import (
	"sort"
	"strings"

	"example.com/imcore/branovo"
)

const (
	Single int32 = 1
	Group  int32 = 2
)

const (
	Receive int32 = iota
	NotReceive
	ReceiveNotNotify
)

const (
	AtMe  int32 = 1
	AtAll int32 = 2
)

type conversation struct {
	ConversationID    string
	ConversationType  int32
	UserID            string
	GroupID           string
	LatestMsg         string
	LatestMsgSendTime int64
	UnreadCount       int32
	IsPinned          bool
	DraftText         string
	DraftTextTime     int64
	RecvMsgOpt        int32
	OwnOpt            bool
	IsPrivateChat     bool
	BurnDuration      int32
	GroupAtType       int32
}

// loadConv returns uid's conversation, new and unsaved when uid has none.
func loadConv(uid, id string) (c conversation, isNew bool) {
	if isNew = !hgetJ("conv:"+uid, id, &c); isNew {
		c.ConversationID = id
		if g, ok := strings.CutPrefix(id, "sg_"); ok {
			c.ConversationType, c.GroupID = Group, g
		} else {
			s, ok := strings.CutPrefix(id, "si_")
			p, _ := strings.CutPrefix(s, uid+"_")
			p, _ = strings.CutSuffix(p, "_"+uid)
			check(ok && convID(Single, uid, p) == id, ErrNotFound, "unknown conversation %s", id)
			c.ConversationType, c.UserID = Single, p
		}
	}
	if !c.OwnOpt {
		u, _ := user(uid)
		c.RecvMsgOpt = u.GlobalRecvMsgOpt
	}
	return
}

func total(uid string) (n int32) {
	for _, c := range hvals[conversation]("conv:" + uid) {
		if c.RecvMsgOpt != NotReceive {
			n += c.UnreadCount
		}
	}
	return
}

// shown is the conversation as this device shows it, or false when it deleted it.
func shown(c conversation) (conversation, bool) {
	h := history(c.ConversationID)
	c.LatestMsg = ""
	if len(h) > 0 {
		c.LatestMsg, c.LatestMsgSendTime = str(h[len(h)-1]), h[len(h)-1].SendTime
	}
	for _, v := range []*view{editView(true, nil), editView(false, nil)} {
		if g := max(v.Gone[c.ConversationID], v.Gone[""]); g > 0 && g >= c.LatestMsgSendTime {
			return c, false
		}
	}
	return c, true
}

func convs(ids []string) []conversation {
	out := []conversation{}
	for _, id := range ids {
		if c, isNew := loadConv(login(), id); !isNew {
			if c, ok := shown(c); ok {
				out = append(out, c)
			}
		}
	}
	sort.SliceStable(out, func(i, j int) bool {
		if out[i].IsPinned != out[j].IsPinned {
			return out[i].IsPinned
		}
		return max(out[i].LatestMsgSendTime, out[i].DraftTextTime) > max(out[j].LatestMsgSendTime, out[j].DraftTextTime)
	})
	return out
}

func allConvs() []conversation { return convs(must(rdb.HKeys(ctx, "conv:"+login()).Result())) }

// editConv changes one of the user's conversations and reports the change.
func editConv(cb branovo.Base, id string, f func(c *conversation)) {
	run(cb, func() any {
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
		return ""
	})
}

func GetConversationIDBySessionType(sourceID string, sessionType int64) string {
	return convID(int32(sessionType), me, sourceID)
}

func GetAllConversationList(callback branovo.Base, operationID string) {
	run(callback, func() any { return allConvs() })
}

func GetConversationListSplit(callback branovo.Base, operationID string, offset, count int64) {
	run(callback, func() any { return page(allConvs(), offset, count) })
}

func GetOneConversation(callback branovo.Base, operationID string, sessionType int64, sourceID string) {
	run(callback, func() any {
		id := convID(int32(sessionType), login(), sourceID)
		c, isNew := loadConv(me, id)
		if isNew {
			hsetJ("conv:"+me, id, c)
			pub(me, "OnNewConversation", []conversation{c})
		}
		c, _ = shown(c)
		return c
	})
}

func GetMultipleConversation(callback branovo.Base, operationID, conversationIDList string) {
	run(callback, func() any { return convs(in[[]string](conversationIDList)) })
}

// forget hides a conversation and its messages on this device, or on every device of the user.
func forget(cb branovo.Base, ids []string, local bool) {
	run(cb, func() any {
		login()
		t := now()
		for _, id := range ids {
			if id != "" {
				_, isNew := loadConv(me, id)
				check(!isNew, ErrNotFound, "unknown conversation %s", id)
				editConv(nil, id, func(c *conversation) { c.UnreadCount, c.GroupAtType = 0, 0 })
			}
		}
		editView(local, func(v *view) {
			for _, id := range ids {
				v.Gone[id], v.Cleared[id] = t, t
			}
		})
		return ""
	})
}

func DeleteConversation(callback branovo.Base, operationID, conversationID string) {
	forget(callback, []string{conversationID}, true)
}

func DeleteConversationFromLocalAndSvr(callback branovo.Base, operationID, conversationID string) {
	forget(callback, []string{conversationID}, false)
}

func DeleteAllConversationFromLocal(callback branovo.Base, operationID string) {
	forget(callback, []string{""}, true)
}

func PinConversation(callback branovo.Base, operationID, conversationID string, isPinned bool) {
	editConv(callback, conversationID, func(c *conversation) { c.IsPinned = isPinned })
}

func SetConversationDraft(callback branovo.Base, operationID, conversationID, draftText string) {
	editConv(callback, conversationID, func(c *conversation) { c.DraftText, c.DraftTextTime = draftText, now() })
}

func SetConversationRecvMessageOpt(callback branovo.Base, operationID, conversationID string, status int64) {
	editConv(callback, conversationID, func(c *conversation) { c.RecvMsgOpt, c.OwnOpt = int32(status), true })
}

func SetOneConversationRecvMessageOpt(callback branovo.Base, operationID, conversationID string, status int64) {
	SetConversationRecvMessageOpt(callback, operationID, conversationID, status)
}

func SetGlobalRecvMessageOpt(callback branovo.Base, operationID string, opt int64) {
	run(callback, func() any {
		u, _ := user(login())
		u.GlobalRecvMsgOpt = int32(opt)
		setJ("user:"+me, u)
		return ""
	})
}

func GetConversationRecvMessageOpt(callback branovo.Base, operationID, conversationIDList string) {
	run(callback, func() any {
		out := []map[string]any{}
		for _, id := range in[[]string](conversationIDList) {
			c, _ := loadConv(login(), id)
			out = append(out, map[string]any{"conversationID": id, "result": c.RecvMsgOpt})
		}
		return out
	})
}

func SetOneConversationPrivateChat(callback branovo.Base, operationID, conversationID string, isPrivate bool) {
	editConv(callback, conversationID, func(c *conversation) { c.IsPrivateChat = isPrivate })
}

func SetOneConversationBurnDuration(callback branovo.Base, operationID, conversationID string, burnDuration int32) {
	editConv(callback, conversationID, func(c *conversation) { c.BurnDuration = burnDuration })
}

func ResetConversationGroupAtType(callback branovo.Base, operationID, conversationID string) {
	editConv(callback, conversationID, func(c *conversation) { c.GroupAtType = 0 })
}

func GetTotalUnreadMsgCount(callback branovo.Base, operationID string) {
	run(callback, func() any { return total(login()) })
}
