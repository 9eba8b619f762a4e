package alveria

import (
	"slices"
	"strconv"
)

func editMsg(data string, f func(m *chatMsg)) chatMsg {
	r := in[chatMsg](data)
	login()
	l := editMsgs(r.ConversationID, func(m *chatMsg) bool { return m.ClientMsgID == r.ClientMsgID && m.ContentType != Revoked })
	check(len(l) == 1, ErrNotFound, "no message %s", r.ClientMsgID)
	f(&l[0])
	must(rdb.LSet(ctx, "msgs:"+r.ConversationID, l[0].Seq-1, str(l[0])).Result())
	return l[0]
}

func revoke(cb base, data string, detailed bool) {
	run(cb, func() any {
		m := editMsg(data, func(m *chatMsg) {
			check(m.SendID == me || m.GroupID != "" && member(m.GroupID, me).RoleLevel >= Admin, ErrPerm, "not allowed")
			m.ContentType, m.Content = Revoked, obj{"revokerID": me, "revokeTime": now(), "clientMsgID": m.ClientMsgID, "conversationID": m.ConversationID}
		})
		to := []string{m.RecvID, m.SendID}
		if m.GroupID != "" {
			to = memberIDs(m.GroupID, 0)
		}
		if detailed {
			pubOthers(to, "OnNewRecvMessageRevoked", m.Content)
		} else {
			pubOthers(to, "OnRecvMessageRevoked", m.ClientMsgID)
		}
		return m
	})
}

func RevokeMessage(callback base, _, message string) {
	revoke(callback, message, false)
}

func NewRevokeMessage(callback base, _, data string) { revoke(callback, data, true) }

func hide(cb base, local bool, f func(v *view, t int64)) {
	do(cb, func() { login(); editView(local, func(v *view) { f(v, now()) }) })
}

func clearConv(cb base, local bool, id string) {
	hide(cb, local, func(v *view, t int64) { v.Cleared[id] = t })
}

func DeleteMessageFromLocalStorage(callback base, _, message string) {
	hide(callback, true, func(v *view, t int64) { v.Hidden[in[chatMsg](message).ClientMsgID] = true })
}

func DeleteMessageFromLocalAndSvr(callback base, _, message string) {
	hide(callback, false, func(v *view, t int64) { v.Hidden[in[chatMsg](message).ClientMsgID] = true })
}

func DeleteAllMsgFromLocal(callback base, _ string) {
	clearConv(callback, true, "")
}

func DeleteAllMsgFromLocalAndSvr(callback base, _ string) {
	clearConv(callback, false, "")
}

func ClearC2CHistoryMessage(callback base, _, userID string) {
	clearConv(callback, true, convID(Single, me, userID))
}

func ClearC2CHistoryMessageFromLocalAndSvr(callback base, _, userID string) {
	clearConv(callback, false, convID(Single, me, userID))
}

func ClearGroupHistoryMessage(callback base, _, groupID string) {
	clearConv(callback, true, convID(Group, me, groupID))
}

func ClearGroupHistoryMessageFromLocalAndSvr(callback base, _, groupID string) {
	clearConv(callback, false, convID(Group, me, groupID))
}

func insert(cb base, st int32, peer, recvID, groupID, sendID, message string) {
	run(cb, func() any {
		m := in[chatMsg](message)
		m.SessionType, m.RecvID, m.GroupID, m.SendID, m.SendTime = st, recvID, groupID, sendID, now()
		m.ConversationID = convID(st, login(), peer)
		if c, isNew := loadConv(me, m.ConversationID); isNew {
			hsetJ("conv:"+me, c.ConversationID, c)
		}
		editView(true, func(v *view) { v.Inserted[m.ConversationID] = append(v.Inserted[m.ConversationID], m) })
		return m
	})
}

func InsertSingleMessageToLocalStorage(callback base, _, recvID, sendID, message string) {
	insert(callback, Single, map[bool]string{true: sendID, false: recvID}[recvID == me], recvID, "", sendID, message)
}

func InsertGroupMessageToLocalStorage(callback base, _, groupID, sendID, message string) {
	insert(callback, Group, groupID, "", groupID, sendID, message)
}

// markRead marks messages from others as read (an empty list: all) and tells their senders.
func markRead(cb base, id, msgIDList string) {
	editConv(cb, id, func(c *conversation) {
		ids := in[[]string](msgIDList)
		t, kind := now(), map[int32]string{Single: "OnRecvC2CReadReceipt", Group: "OnRecvGroupReadReceipt"}[c.ConversationType]
		read := editMsgs(id, func(m *chatMsg) bool {
			if m.SendID == me || m.ReadBy[me] > 0 || len(ids) > 0 && !slices.Contains(ids, m.ClientMsgID) {
				return false
			}
			put(&m.ReadBy, me, t)
			m.IsRead = true
			return true
		})
		for _, m := range read {
			pub(m.SendID, kind, []any{obj{"userID": me, "msgIDList": []string{m.ClientMsgID}, "readTime": t, "groupID": c.GroupID}})
		}
		c.UnreadCount = max(0, c.UnreadCount-int32(len(read)))
		if len(ids) == 0 {
			c.UnreadCount = 0
		}
	})
}

func MarkC2CMessageAsRead(callback base, _, userID, msgIDList string) {
	markRead(callback, convID(Single, me, userID), msgIDList)
}

func MarkGroupMessageAsRead(callback base, _, groupID, msgIDList string) {
	markRead(callback, convID(Group, me, groupID), msgIDList)
}

func MarkMessageAsReadByConID(callback base, _, conversationID, msgIDList string) {
	markRead(callback, conversationID, msgIDList)
}

func MarkGroupMessageHasRead(callback base, _, groupID string) {
	editConv(callback, convID(Group, me, groupID), func(c *conversation) { c.UnreadCount = 0 })
}

func TypingStatusUpdate(callback base, _, recvID, msgTip string) {
	do(callback, func() {
		m := mk(Typing, "msgTip", msgTip)
		m.SendID, m.RecvID, m.SessionType, m.SendTime, m.ConversationID = login(), recvID, Single, now(), convID(Single, me, recvID)
		pub(recvID, "OnRecvNewMessage", m)
	})
}

// ModifyGroupMessageReaction adds (actionType 0) or removes (1) the user's reaction on a group message.
func ModifyGroupMessageReaction(callback base, _ string, actionType int32, sameActionType, reactionType int64, protoData, conversationID string) {
	run(callback, func() any {
		key := strconv.FormatInt(reactionType, 10)
		return editMsg(str(chatMsg{ConversationID: conversationID, ClientMsgID: protoData}), func(m *chatMsg) {
			role(m.GroupID, Member)
			us, i := m.Reactors[key], slices.IndexFunc(m.Reactions, func(r MessageType) bool { return r.TypeKey == key })
			if i < 0 {
				i, m.Reactions = len(m.Reactions), append(m.Reactions, MessageType{key, sameActionType != 0, true, 0})
			}
			if j := slices.Index(us, me); actionType == 0 {
				check(m.Reactions[i].CanRepeat || j < 0, ErrArgs, "reaction %s given", key)
				us = append(us, me)
			} else {
				check(j >= 0, ErrNotFound, "no reaction %s", key)
				us = slices.Delete(us, j, j+1)
			}
			m.Reactions[i].Counter = int32(len(us))
			put(&m.Reactors, key, us)
		}).Reactions
	})
}
