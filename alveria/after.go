package alveria

import (
	"slices"
	"strconv"
	"strings"

	"example.com/imcore/branovo"
)

type msgRef struct{ ConversationID, ClientMsgID string }

// revoke turns the message into a revoked notice and tells the others in the conversation.
func revoke(cb branovo.Base, data, kind string) {
	run(cb, func() any {
		r := in[msgRef](data)
		login()
		var orig chatMsg
		found := editMsgs(r.ConversationID, func(m *chatMsg) bool {
			if m.ClientMsgID != r.ClientMsgID || m.ContentType == Revoked {
				return false
			}
			check(m.SendID == me || m.GroupID != "" && member(m.GroupID, me).RoleLevel >= Admin, ErrPerm, "not allowed to revoke %s", m.ClientMsgID)
			orig = *m
			m.ContentType = Revoked
			m.Content = map[string]any{"revokerID": me, "revokeTime": now(), "clientMsgID": m.ClientMsgID, "sessionType": m.SessionType, "conversationID": m.ConversationID, "sourceMessageSendID": m.SendID}
			return true
		})
		check(len(found) == 1, ErrNotFound, "no message %s", r.ClientMsgID)
		to := []string{orig.RecvID, orig.SendID}
		if orig.GroupID != "" {
			to = memberIDs(orig.GroupID, 0)
		}
		var ev any = orig.ClientMsgID
		if kind == "OnNewRecvMessageRevoked" {
			ev = found[0].Content
		}
		for _, u := range to {
			if u != me {
				pub(u, kind, ev)
			}
		}
		return found[0]
	})
}

func RevokeMessage(callback branovo.Base, operationID, message string) {
	revoke(callback, message, "OnRecvMessageRevoked")
}

func NewRevokeMessage(callback branovo.Base, operationID, data string) {
	revoke(callback, data, "OnNewRecvMessageRevoked")
}

func hide(cb branovo.Base, local bool, f func(v *view, t int64)) {
	run(cb, func() any { login(); t := now(); editView(local, func(v *view) { f(v, t) }); return "" })
}

func DeleteMessageFromLocalStorage(callback branovo.Base, operationID, message string) {
	hide(callback, true, func(v *view, t int64) { v.Hidden[in[msgRef](message).ClientMsgID] = true })
}

func DeleteMessageFromLocalAndSvr(callback branovo.Base, operationID, message string) {
	hide(callback, false, func(v *view, t int64) { v.Hidden[in[msgRef](message).ClientMsgID] = true })
}

func DeleteAllMsgFromLocal(callback branovo.Base, operationID string) {
	hide(callback, true, func(v *view, t int64) { v.Cleared[""] = t })
}

func DeleteAllMsgFromLocalAndSvr(callback branovo.Base, operationID string) {
	hide(callback, false, func(v *view, t int64) { v.Cleared[""] = t })
}

func ClearC2CHistoryMessage(callback branovo.Base, operationID, userID string) {
	hide(callback, true, func(v *view, t int64) { v.Cleared[convID(Single, me, userID)] = t })
}

func ClearC2CHistoryMessageFromLocalAndSvr(callback branovo.Base, operationID, userID string) {
	hide(callback, false, func(v *view, t int64) { v.Cleared[convID(Single, me, userID)] = t })
}

func ClearGroupHistoryMessage(callback branovo.Base, operationID, groupID string) {
	hide(callback, true, func(v *view, t int64) { v.Cleared[convID(Group, me, groupID)] = t })
}

func ClearGroupHistoryMessageFromLocalAndSvr(callback branovo.Base, operationID, groupID string) {
	hide(callback, false, func(v *view, t int64) { v.Cleared[convID(Group, me, groupID)] = t })
}

func insert(cb branovo.Base, st int32, peer, recvID, groupID, sendID, message string) {
	run(cb, func() any {
		m := in[chatMsg](message)
		m.SessionType, m.RecvID, m.GroupID, m.SendID = st, recvID, groupID, sendID
		m.ConversationID, m.SendTime = convID(st, login(), peer), now()
		if c, isNew := loadConv(me, m.ConversationID); isNew {
			hsetJ("conv:"+me, c.ConversationID, c)
		}
		editView(true, func(v *view) { v.Inserted[m.ConversationID] = append(v.Inserted[m.ConversationID], m) })
		return m
	})
}

func InsertSingleMessageToLocalStorage(callback branovo.Base, operationID, recvID, sendID, message string) {
	peer := recvID
	if recvID == me {
		peer = sendID
	}
	insert(callback, Single, peer, recvID, "", sendID, message)
}

func InsertGroupMessageToLocalStorage(callback branovo.Base, operationID, groupID, sendID, message string) {
	insert(callback, Group, groupID, "", groupID, sendID, message)
}

// markRead marks the listed messages from others (all when the list is empty) as read by the user.
func markRead(cb branovo.Base, id, msgIDList string) {
	run(cb, func() any {
		ids := in[[]string](msgIDList)
		c, isNew := loadConv(login(), id)
		check(!isNew, ErrNotFound, "unknown conversation %s", id)
		t := now()
		read := editMsgs(id, func(m *chatMsg) bool {
			if m.SendID == me || m.ReadBy[me] > 0 || len(ids) > 0 && !slices.Contains(ids, m.ClientMsgID) {
				return false
			}
			if m.ReadBy == nil {
				m.ReadBy = map[string]int64{}
			}
			m.ReadBy[me], m.IsRead = t, true
			return true
		})
		bySender := map[string][]string{}
		for _, m := range read {
			bySender[m.SendID] = append(bySender[m.SendID], m.ClientMsgID)
		}
		for s, l := range bySender {
			r := map[string]any{"userID": me, "msgIDList": l, "readTime": t, "sessionType": c.ConversationType, "groupID": c.GroupID}
			pub(s, map[int32]string{Single: "OnRecvC2CReadReceipt", Group: "OnRecvGroupReadReceipt"}[c.ConversationType], []any{r})
		}
		editConv(nil, id, func(c *conversation) {
			c.UnreadCount = max(0, c.UnreadCount-int32(len(read)))
			if len(ids) == 0 {
				c.UnreadCount = 0
			}
		})
		return ""
	})
}

func MarkC2CMessageAsRead(callback branovo.Base, operationID, userID, msgIDList string) {
	markRead(callback, convID(Single, me, userID), msgIDList)
}

func MarkGroupMessageAsRead(callback branovo.Base, operationID, groupID, msgIDList string) {
	markRead(callback, convID(Group, me, groupID), msgIDList)
}

func MarkMessageAsReadByConID(callback branovo.Base, operationID, conversationID, msgIDList string) {
	markRead(callback, conversationID, msgIDList)
}

func MarkGroupMessageHasRead(callback branovo.Base, operationID, groupID string) {
	editConv(callback, convID(Group, me, groupID), func(c *conversation) { c.UnreadCount = 0 })
}

func TypingStatusUpdate(callback branovo.Base, operationID, recvID, msgTip string) {
	run(callback, func() any {
		m := mk(Typing, "msgTip", msgTip)
		m.SendID, m.RecvID, m.SessionType, m.SendTime = login(), recvID, Single, now()
		m.ConversationID = convID(Single, me, recvID)
		pub(recvID, "OnRecvNewMessage", m)
		return ""
	})
}

// ModifyGroupMessageReaction adds (actionType 0) or removes (1) the user's reaction on a group message.
func ModifyGroupMessageReaction(callback branovo.Base, operationID string, actionType int32, sameActionType, reactionType int64, protoData, conversationID string) {
	run(callback, func() any {
		check(strings.HasPrefix(conversationID, "sg_"), ErrArgs, "not a group conversation")
		role(strings.TrimPrefix(conversationID, "sg_"), Member)
		key := strconv.FormatInt(reactionType, 10)
		out := editMsgs(conversationID, func(m *chatMsg) bool {
			if m.ClientMsgID != protoData {
				return false
			}
			if m.Reactors == nil {
				m.Reactors = map[string][]string{}
			}
			i := slices.IndexFunc(m.Reactions, func(r MessageType) bool { return r.TypeKey == key })
			if i < 0 {
				m.Reactions = append(m.Reactions, MessageType{TypeKey: key, CanRepeat: sameActionType != 0, NeedToCount: true})
				i = len(m.Reactions) - 1
			}
			r, us := &m.Reactions[i], m.Reactors[key]
			if actionType == 0 {
				check(r.CanRepeat || !slices.Contains(us, me), ErrArgs, "reaction %s already given", key)
				m.Reactors[key], r.Counter = append(us, me), r.Counter+1
			} else {
				j := slices.Index(us, me)
				check(j >= 0, ErrNotFound, "no reaction %s to remove", key)
				m.Reactors[key], r.Counter = slices.Delete(us, j, j+1), r.Counter-1
			}
			return true
		})
		check(len(out) == 1, ErrNotFound, "no message %s", protoData)
		return out[0].Reactions
	})
}
