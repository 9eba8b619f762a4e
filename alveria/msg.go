package alveria

import (
	"cmp"
	"maps"
	"os"
	"path/filepath"
	"slices"
	"sort"
	"strconv"
)

const (
	Text int32 = 101 + iota
	Picture
	Sound
	Video
	File
	AtText
	Merger
	Card
	Location
	Custom
	_
	_
	Typing
	Quote
	Face
	_
	AdvancedText
	Revoked int32 = 2101
)

const atAllTag = "AtAllTag"

type chatMsg struct {
	ClientMsgID, ConversationID, SendID, RecvID, GroupID, SourceID string

	SessionType, ContentType, Status, BurnDuration int32
	CreateTime, SendTime, Seq                      int64
	IsRead, IsPrivate                              bool
	Reactions                                      []MessageType
	Reactors                                       map[string][]string
	Content                                        obj
	ReadBy                                         map[string]int64
}

func js(s string) any {
	var v any
	if !decode(s, &v) {
		return s
	}
	return v
}

func mk(ct int32, kv ...any) *chatMsg {
	m := &chatMsg{ClientMsgID: newID(), CreateTime: now(), ContentType: ct, Status: 1, Content: obj{}}
	for i := 0; i < len(kv); i += 2 {
		m.Content[kv[i].(string)] = kv[i+1]
	}
	return m
}

func mkS(ct int32, kv ...any) string { return str(mk(ct, kv...)) }

func file(path string) obj {
	size := int64(-1)
	if st, err := os.Stat(path); err == nil {
		size = st.Size()
	}
	return obj{"filePath": path, "size": size, "url": ""}
}

func local(path string) obj { return file(filepath.Join(cfg.DataDir, path)) }

func GetAtAllTag() string { return atAllTag }

func CreateTextMessage(text, _ string) string { return mkS(Text, "text", text) }

func CreateTextAtMessage(text, atUserIDList, atUsersInfo, message, _ string) string {
	return mkS(AtText, "text", text, "atUserIDList", js(atUserIDList), "atUsersInfo", js(atUsersInfo), "quoteMessage", js(message))
}

func CreateAdvancedTextMessage(text, messageEntityList, atUserIDList string) string {
	return mkS(AdvancedText, "text", text, "messageEntityList", js(messageEntityList), "atUserIDList", js(atUserIDList))
}

func CreateQuoteMessage(text, message, _ string) string {
	return mkS(Quote, "text", text, "quoteMessage", js(message))
}

func CreateAdvancedQuoteMessage(text, message, messageEntityList, atUserIDList string) string {
	return mkS(Quote, "text", text, "quoteMessage", js(message), "messageEntityList", js(messageEntityList), "atUserIDList", js(atUserIDList))
}

func CreateImageMessage(sendID, _ string) string {
	m := mk(Picture, "image", local(sendID))
	m.SendID = sendID
	return str(m)
}

func CreateImageMessageFromFullPath(imageFullPath, _ string) string {
	return mkS(Picture, "image", file(imageFullPath))
}

func CreateImageMessageByURL(sendID, recvID, _, sourcePicture string) string {
	m := mk(Picture, "sourcePicture", js(sourcePicture))
	m.SendID, m.RecvID = sendID, recvID
	return str(m)
}

func CreateSoundMessage(soundPath, sourceID string, duration int64) string {
	m := mk(Sound, "sound", local(soundPath), "duration", duration)
	m.SourceID = sourceID
	return str(m)
}

func CreateSoundMessageFromFullPath(soundPath, _ string, duration int64) string {
	return mkS(Sound, "sound", file(soundPath), "duration", duration)
}

func CreateSoundMessageByURL(soundBaseInfo, _ string) string {
	return mkS(Sound, "soundBaseInfo", js(soundBaseInfo))
}

func CreateVideoMessage(videoPath, videoType, _ string, duration int64, snapshotPath string) string {
	return mkS(Video, "video", local(videoPath), "videoType", videoType, "duration", duration, "snapshot", local(snapshotPath))
}

func CreateVideoMessageFromFullPath(videoPath, videoType, _ string, duration int64, snapshotPath string) string {
	return mkS(Video, "video", file(videoPath), "videoType", videoType, "duration", duration, "snapshot", file(snapshotPath))
}

func CreateVideoMessageByURL(videoBaseInfo, _ string) string {
	return mkS(Video, "videoBaseInfo", js(videoBaseInfo))
}

func CreateFileMessage(filePath, _, fileName string) string {
	return mkS(File, "file", local(filePath), "fileName", fileName)
}

func CreateFileMessageFromFullPath(fullPath, _, fileName string) string {
	return mkS(File, "file", file(fullPath), "fileName", fileName)
}

func CreateFileMessageByURL(fileBaseInfo, _ string) string {
	return mkS(File, "fileBaseInfo", js(fileBaseInfo))
}

func CreateLocationMessage(_, description string, longitude, latitude float64) string {
	return mkS(Location, "description", description, "longitude", longitude, "latitude", latitude)
}

func CreateCustomMessage(data, extension, description, _ string) string {
	return mkS(Custom, "data", data, "extension", extension, "description", description)
}

func CreateCardMessage(cardJSON, _ string) string { return mkS(Card, "card", js(cardJSON)) }

func CreateFaceMessage(name string, index int64, data string) string {
	return mkS(Face, "name", name, "index", index, "data", data)
}

func CreateMergerMessage(messageList, title, summaryList, _ string) string {
	return mkS(Merger, "messageList", js(messageList), "title", title, "summaryList", js(summaryList))
}

func CreateForwardMessage(message, _ string) string {
	m, f := chatMsg{}, mk(0)
	if !decode(message, &m) {
		return ""
	}
	f.ContentType, f.Content = m.ContentType, m.Content
	return str(f)
}

func upload(path string, progress func(int64)) string {
	b, err := os.ReadFile(path)
	check(err == nil, ErrArgs, "cannot read %s", path)
	key := "obj:" + newID() + "/" + filepath.Base(path)
	for off := 0; off == 0 || off < len(b); off += 1 << 16 {
		end := min(off+1<<16, len(b))
		must(rdb.Append(ctx, key, string(b[off:end])).Result())
		progress(int64(100 * end / max(len(b), 1)))
	}
	return "redis://" + cfg.APIAddr + "/" + key
}

func UploadFile(callback sendCallBack, _, fileBaseInfo string) {
	run(callback, func() any {
		login()
		return upload(in[struct{ FilePath string }](fileBaseInfo).FilePath, callback.OnProgress)
	})
}

func UploadImage(callback base, _, filePath, token, obj string) (url string) {
	run(callback, func() any { login(); url = upload(filePath, func(int64) {}); return url })
	return
}

func convID(st int32, uid, peer string) string {
	if st == Group {
		return "sg_" + peer
	}
	return "si_" + min(uid, peer) + "_" + max(uid, peer)
}

func SendMessage(callback sendCallBack, _, message, recvID, groupID, offlinePushInfo string) {
	send(callback, message, recvID, groupID, offlinePushInfo, true)
}

func SendMessageNotOss(callback sendCallBack, _, message, recvID, groupID, offlinePushInfo string) {
	send(callback, message, recvID, groupID, offlinePushInfo, false)
}

func send(cb sendCallBack, message, recvID, groupID, push string, oss bool) {
	run(cb, func() any {
		m := in[chatMsg](message)
		check(recvID+groupID != "", ErrArgs, "neither recvID nor groupID")
		for k, v := range m.Content {
			if f, ok := v.(obj); ok && f["filePath"] != nil && f["url"] == "" {
				check(oss, ErrArgs, "%s has no URL", k)
				f["url"] = upload(f["filePath"].(string), cb.OnProgress)
			}
		}
		m.SendID, m.RecvID, m.GroupID, m.SendTime, m.Status, m.SessionType = login(), recvID, groupID, now(), 2, Single
		to := []string{me, recvID}
		if groupID != "" {
			g, gm := role(groupID, Member), member(groupID, me)
			check(g.Status != GroupMuted || gm.RoleLevel >= Admin, ErrRefused, "group %s is muted", groupID)
			check(gm.MuteEndTime <= now(), ErrRefused, "you are muted in %s", groupID)
			m.SessionType, m.RecvID, to, recvID = Group, "", memberIDs(groupID, 0), groupID
		} else {
			check(!blocked(recvID, me), ErrRefused, "blocked by %s", recvID)
		}
		m.ConversationID = convID(m.SessionType, me, recvID)
		c, _ := loadConv(me, m.ConversationID)
		m.IsPrivate, m.BurnDuration = c.IsPrivateChat, c.BurnDuration
		m.Seq = must(rdb.RPush(ctx, "msgs:"+m.ConversationID, str(m)).Result())
		for _, u := range slices.Compact(to) {
			arrive(u, m, push)
		}
		return m
	})
}

func arrive(u string, m chatMsg, push string) {
	c, isNew := loadConv(u, m.ConversationID)
	c.LatestMsg, c.LatestMsgSendTime = str(m), m.SendTime
	counts := u != m.SendID && c.RecvMsgOpt != NotReceive
	if counts {
		c.UnreadCount++
		at, _ := m.Content["atUserIDList"].([]any)
		for _, a := range at {
			if m.GroupID != "" {
				c.GroupAtType |= map[any]int32{u: AtMe, atAllTag: AtAll}[a]
			}
		}
	}
	hsetJ("conv:"+u, c.ConversationID, c)
	pub(u, map[bool]string{true: "OnNewConversation", false: "OnConversationChanged"}[isNew], []conversation{c})
	if !counts {
		return
	}
	pub(u, "OnRecvNewMessage", m)
	pub(u, "OnTotalUnreadMessageCountChanged", total(u))
	d := must(rdb.HGetAll(ctx, "dev:"+u).Result())
	if c.RecvMsgOpt == Receive && (d["background"] == "1" || must(rdb.PubSubNumSub(ctx, "ev:"+u).Result())["ev:"+u] == 0) {
		must(rdb.RPush(ctx, "push:"+u, str(obj{"clientMsgID": m.ClientMsgID, "offlinePushInfo": js(push), "fcmToken": d["fcmToken"], "badge": d["badge"]})).Result())
	}
}

func history(id string) []chatMsg { return historyIn(id, editView(true, nil), editView(false, nil)) }

func historyIn(id string, lv, sv *view) []chatMsg {
	all := append(append([]chatMsg{}, lv.Inserted[id]...), editMsgs(id, nil)...)
	sort.SliceStable(all, func(i, j int) bool { return all[i].SendTime < all[j].SendTime })
	return slices.DeleteFunc(all, func(m chatMsg) bool {
		read := slices.Collect(maps.Values(m.ReadBy))
		burnt := m.IsPrivate && len(read) > 0 && now() > slices.Min(read)+int64(m.BurnDuration)*1000
		return burnt || lv.Hidden[m.ClientMsgID] || sv.Hidden[m.ClientMsgID] ||
			m.SendTime <= max(lv.Cleared[id], lv.Cleared[""], sv.Cleared[id], sv.Cleared[""])
	})
}

func editMsgs(id string, f func(m *chatMsg) bool) (out []chatMsg) {
	for i, s := range must(rdb.LRange(ctx, "msgs:"+id, 0, -1).Result()) {
		m := in[chatMsg](s)
		m.Seq = int64(i + 1)
		if f == nil {
			out = append(out, m)
		} else if f(&m) {
			must(rdb.LSet(ctx, "msgs:"+id, int64(i), str(m)).Result())
			out = append(out, m)
		}
	}
	return
}

func histPage(data string, newer bool) ([]chatMsg, bool) {
	r := in[struct {
		UserID, GroupID, ConversationID, StartClientMsgID string

		Count int
	}](data)
	login()
	h := history(cmp.Or(r.ConversationID, convID(map[bool]int32{true: Group, false: Single}[r.GroupID != ""], me, r.UserID+r.GroupID)))
	if !newer {
		slices.Reverse(h)
	}
	i := slices.IndexFunc(h, func(m chatMsg) bool { return m.ClientMsgID == r.StartClientMsgID }) + 1
	h = h[i:]
	return h[:min(r.Count, len(h))], r.Count >= len(h)
}

func GetHistoryMessageList(callback base, _, data string) {
	run(callback, func() any { l, _ := histPage(data, false); return l })
}

func GetHistoryMessageListReverse(callback base, _, data string) {
	run(callback, func() any { l, _ := histPage(data, true); return l })
}

func GetAdvancedHistoryMessageList(callback base, _, data string) {
	run(callback, func() any {
		l, end := histPage(data, false)
		return obj{"messageList": l, "isEnd": end}
	})
}

func FindMessageList(callback base, _, data string) {
	run(callback, func() any {
		out := []chatMsg{}
		for _, r := range in[[]struct {
			ConversationID  string
			ClientMsgIDList []string
		}](data) {
			out = append(out, slices.DeleteFunc(history(r.ConversationID), func(m chatMsg) bool { return !slices.Contains(r.ClientMsgIDList, m.ClientMsgID) })...)
		}
		return out
	})
}

func SearchLocalMessages(callback base, _, searchParam string) {
	run(callback, func() any {
		p := in[struct {
			SearchTimePosition, SearchTimePeriod, PageIndex, Count int64

			ConversationID                string
			KeywordList, SenderUserIDList []string
			MessageTypeList               []int32
		}](searchParam)
		ids, end, items, total := []string{p.ConversationID}, cmp.Or(p.SearchTimePosition*1000, now()), []obj{}, 0
		if p.ConversationID == "" {
			ids = must(rdb.HKeys(ctx, "conv:"+login()).Result())
		}
		for _, id := range ids {
			ms := slices.DeleteFunc(history(id), func(m chatMsg) bool {
				return len(p.KeywordList) > 0 && !hit(p.KeywordList, true, str(m.Content)) ||
					len(p.MessageTypeList) > 0 && !slices.Contains(p.MessageTypeList, m.ContentType) ||
					len(p.SenderUserIDList) > 0 && !slices.Contains(p.SenderUserIDList, m.SendID) ||
					m.SendTime > end || p.SearchTimePeriod > 0 && m.SendTime < end-p.SearchTimePeriod*1000
			})
			if len(ms) > 0 {
				items, total = append(items, obj{"conversationID": id, "messageCount": len(ms), "messageList": ms}), total+len(ms)
			}
		}
		return obj{"totalCount": total, "searchResultItems": page(items, max(p.PageIndex-1, 0)*p.Count, p.Count)}
	})
}

func editMsg(data string, f func(m *chatMsg)) chatMsg {
	r := in[chatMsg](data)
	login()
	l := editMsgs(r.ConversationID, func(m *chatMsg) bool {
		ok := m.ClientMsgID == r.ClientMsgID && m.ContentType != Revoked
		if ok {
			f(m)
		}
		return ok
	})
	check(len(l) == 1, ErrNotFound, "no message %s", r.ClientMsgID)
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

func hideMsg(cb base, local bool, m string) {
	hide(cb, local, func(v *view, t int64) { v.Hidden[in[chatMsg](m).ClientMsgID] = true })
}

func DeleteMessageFromLocalStorage(callback base, _, message string) {
	hideMsg(callback, true, message)
}

func DeleteMessageFromLocalAndSvr(callback base, _, message string) {
	hideMsg(callback, false, message)
}

func DeleteAllMsgFromLocal(callback base, _ string) { clearConv(callback, true, "") }

func DeleteAllMsgFromLocalAndSvr(callback base, _ string) { clearConv(callback, false, "") }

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
