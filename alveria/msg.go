package alveria

import (
	"encoding/json"
	"os"
	"path/filepath"
	"slices"
	"sort"

	"example.com/imcore/branovo"
)

const (
	Text         int32 = 101
	Picture      int32 = 102
	Sound        int32 = 103
	Video        int32 = 104
	File         int32 = 105
	AtText       int32 = 106
	Merger       int32 = 107
	Card         int32 = 108
	Location     int32 = 109
	Custom       int32 = 110
	Typing       int32 = 113
	Quote        int32 = 114
	Face         int32 = 115
	AdvancedText int32 = 117
	Revoked      int32 = 2101
)

const atAllTag = "AtAllTag"

type chatMsg struct {
	ClientMsgID    string              `json:"clientMsgID"`
	ConversationID string              `json:"conversationID,omitempty"`
	CreateTime     int64               `json:"createTime"`
	SendTime       int64               `json:"sendTime"`
	SessionType    int32               `json:"sessionType"`
	SendID         string              `json:"sendID"`
	RecvID         string              `json:"recvID"`
	GroupID        string              `json:"groupID"`
	SourceID       string              `json:"sourceID,omitempty"`
	ContentType    int32               `json:"contentType"`
	Content        map[string]any      `json:"content"`
	Seq            int64               `json:"seq"`
	Status         int32               `json:"status"`
	IsRead         bool                `json:"isRead"`
	HasReadTime    int64               `json:"hasReadTime,omitempty"`
	ReadBy         map[string]int64    `json:"readBy,omitempty"`
	IsPrivate      bool                `json:"isPrivate,omitempty"`
	BurnDuration   int32               `json:"burnDuration,omitempty"`
	Reactions      []MessageType       `json:"reactions,omitempty"`
	Reactors       map[string][]string `json:"reactors,omitempty"`
}

func js(s string) any {
	var v any
	if json.Unmarshal([]byte(s), &v) != nil {
		return s
	}
	return v
}

func mk(ct int32, kv ...any) *chatMsg {
	m := &chatMsg{ClientMsgID: newID(), CreateTime: now(), ContentType: ct, Status: 1, Content: map[string]any{}}
	for i := 0; i < len(kv); i += 2 {
		m.Content[kv[i].(string)] = kv[i+1]
	}
	return m
}

func mkS(ct int32, kv ...any) string { return str(mk(ct, kv...)) }

func file(path string) map[string]any {
	var size int64 = -1
	if st, err := os.Stat(path); err == nil {
		size = st.Size()
	}
	return map[string]any{"filePath": path, "size": size, "url": ""}
}

func local(path string) map[string]any { return file(filepath.Join(cfg.DataDir, path)) }

func GetAtAllTag() string { return atAllTag }

func CreateTextMessage(text, operationID string) string { return mkS(Text, "text", text) }

func CreateTextAtMessage(text, atUserIDList, atUsersInfo, message, operationID string) string {
	return mkS(AtText, "text", text, "atUserIDList", js(atUserIDList), "atUsersInfo", js(atUsersInfo), "quoteMessage", js(message))
}

func CreateAdvancedTextMessage(text, messageEntityList, atUserIDList string) string {
	return mkS(AdvancedText, "text", text, "messageEntityList", js(messageEntityList), "atUserIDList", js(atUserIDList))
}

func CreateQuoteMessage(text, message, operationID string) string {
	return mkS(Quote, "text", text, "quoteMessage", js(message))
}

func CreateAdvancedQuoteMessage(text, message, messageEntityList, atUserIDList string) string {
	return mkS(Quote, "text", text, "quoteMessage", js(message), "messageEntityList", js(messageEntityList), "atUserIDList", js(atUserIDList))
}

func CreateImageMessage(sendID, operationID string) string {
	m := mk(Picture, "image", local(sendID))
	m.SendID = sendID
	return str(m)
}

func CreateImageMessageFromFullPath(imageFullPath, operationID string) string {
	return mkS(Picture, "image", file(imageFullPath))
}

func CreateImageMessageByURL(sendID, recvID, operationID, sourcePicture string) string {
	m := mk(Picture, "sourcePicture", js(sourcePicture))
	m.SendID, m.RecvID = sendID, recvID
	return str(m)
}

func CreateSoundMessage(soundPath, sourceID string, duration int64) string {
	m := mk(Sound, "sound", local(soundPath), "duration", duration)
	m.SourceID = sourceID
	return str(m)
}

func CreateSoundMessageFromFullPath(soundPath, operationID string, duration int64) string {
	return mkS(Sound, "sound", file(soundPath), "duration", duration)
}

func CreateSoundMessageByURL(soundBaseInfo, operationID string) string {
	return mkS(Sound, "soundBaseInfo", js(soundBaseInfo))
}

func CreateVideoMessage(videoPath, videoType, operationID string, duration int64, snapshotPath string) string {
	return mkS(Video, "video", local(videoPath), "videoType", videoType, "duration", duration, "snapshot", local(snapshotPath))
}

func CreateVideoMessageFromFullPath(videoPath, videoType, operationID string, duration int64, snapshotPath string) string {
	return mkS(Video, "video", file(videoPath), "videoType", videoType, "duration", duration, "snapshot", file(snapshotPath))
}

func CreateVideoMessageByURL(videoBaseInfo, operationID string) string {
	return mkS(Video, "videoBaseInfo", js(videoBaseInfo))
}

func CreateFileMessage(filePath, operationID, fileName string) string {
	return mkS(File, "file", local(filePath), "fileName", fileName)
}

func CreateFileMessageFromFullPath(fullPath, operationID, fileName string) string {
	return mkS(File, "file", file(fullPath), "fileName", fileName)
}

func CreateFileMessageByURL(fileBaseInfo, operationID string) string {
	return mkS(File, "fileBaseInfo", js(fileBaseInfo))
}

func CreateLocationMessage(operationID, description string, longitude, latitude float64) string {
	return mkS(Location, "description", description, "longitude", longitude, "latitude", latitude)
}

func CreateCustomMessage(data, extension, description, operationID string) string {
	return mkS(Custom, "data", data, "extension", extension, "description", description)
}

func CreateCardMessage(cardJSON, operationID string) string { return mkS(Card, "card", js(cardJSON)) }

func CreateFaceMessage(name string, index int64, data string) string {
	return mkS(Face, "name", name, "index", index, "data", data)
}

func CreateMergerMessage(messageList, title, summaryList, operationID string) string {
	return mkS(Merger, "messageList", js(messageList), "title", title, "summaryList", js(summaryList))
}

func CreateForwardMessage(message, operationID string) (s string) {
	run(nil, func() any {
		m, f := in[chatMsg](message), mk(0)
		f.ContentType, f.Content = m.ContentType, m.Content
		s = str(f)
		return s
	})
	return
}

// upload stores a file's bytes on the server under the key that the returned URL names.
func upload(path, name string, progress func(int64)) string {
	b, err := os.ReadFile(path)
	check(err == nil, ErrArgs, "cannot read %s", path)
	if name == "" {
		name = filepath.Base(path)
	}
	key := "obj:" + newID() + "/" + name
	for off := 0; off == 0 || off < len(b); off += 1 << 16 {
		end := min(off+1<<16, len(b))
		must(rdb.Append(ctx, key, string(b[off:end])).Result())
		if progress != nil {
			progress(int64(100 * end / max(len(b), 1)))
		}
	}
	return "redis://" + cfg.APIAddr + "/" + key
}

func UploadFile(callback branovo.SendMsgCallBack, operationID, fileBaseInfo string) {
	run(callback, func() any {
		login()
		f := in[struct{ FilePath, Name string }](fileBaseInfo)
		return upload(f.FilePath, f.Name, callback.OnProgress)
	})
}

func UploadImage(callback branovo.Base, operationID, filePath, token, obj string) (url string) {
	run(callback, func() any { login(); url = upload(filePath, obj, nil); return url })
	return
}

func convID(st int32, uid, peer string) string {
	if st == 2 {
		return "sg_" + peer
	}
	if peer < uid {
		uid, peer = peer, uid
	}
	return "si_" + uid + "_" + peer
}

func SendMessage(callback branovo.SendMsgCallBack, operationID, message, recvID, groupID, offlinePushInfo string) {
	send(callback, message, recvID, groupID, offlinePushInfo, true)
}

func SendMessageNotOss(callback branovo.SendMsgCallBack, operationID, message, recvID, groupID, offlinePushInfo string) {
	send(callback, message, recvID, groupID, offlinePushInfo, false)
}

func send(cb branovo.SendMsgCallBack, message, recvID, groupID, push string, oss bool) {
	run(cb, func() any {
		m := in[chatMsg](message)
		login()
		check(recvID != "" || groupID != "", ErrArgs, "neither recvID nor groupID")
		for k, v := range m.Content {
			if f, ok := v.(map[string]any); ok && f["filePath"] != nil && f["url"] == "" {
				check(oss, ErrArgs, "%s has no URL", k)
				f["url"] = upload(f["filePath"].(string), "", cb.OnProgress)
			}
		}
		m.SendID, m.RecvID, m.GroupID, m.SendTime, m.Status = me, recvID, groupID, now(), 2
		var to []string
		if groupID != "" {
			g := group(groupID)
			check(g.Status != GroupDismissed, ErrRefused, "group %s is dismissed", groupID)
			gm := member(groupID, me)
			check(g.Status != GroupMuted || gm.RoleLevel >= Admin, ErrRefused, "group %s is muted", groupID)
			check(gm.MuteEndTime <= now(), ErrRefused, "you are muted in %s", groupID)
			m.SessionType, m.RecvID, to = 2, "", memberIDs(groupID)
			m.ConversationID = convID(2, me, groupID)
		} else {
			check(!blocked(recvID, me), ErrRefused, "blocked by %s", recvID)
			m.SessionType, m.GroupID, to = 1, "", []string{me}
			if recvID != me {
				to = append(to, recvID)
			}
			m.ConversationID = convID(1, me, recvID)
		}
		c, _ := loadConv(me, m.ConversationID)
		m.IsPrivate, m.BurnDuration = c.IsPrivateChat, c.BurnDuration
		m.Seq = must(rdb.RPush(ctx, "msgs:"+m.ConversationID, str(m)).Result())
		for _, u := range to {
			arrive(u, m, push)
		}
		return m
	})
}

// arrive updates a member's conversation for a new message and delivers it as the options say.
func arrive(u string, m chatMsg, push string) {
	c, isNew := loadConv(u, m.ConversationID)
	c.LatestMsg, c.LatestMsgSendTime = str(m), m.SendTime
	other := u != m.SendID
	if other && c.RecvMsgOpt != NotReceive {
		c.UnreadCount++
		at, _ := m.Content["atUserIDList"].([]any)
		for _, a := range at {
			if a == u {
				c.GroupAtType |= AtMe
			} else if a == atAllTag {
				c.GroupAtType |= AtAll
			}
		}
	}
	hsetJ("conv:"+u, c.ConversationID, c)
	pub(u, map[bool]string{true: "OnNewConversation", false: "OnConversationChanged"}[isNew], []conversation{c})
	if !other || c.RecvMsgOpt == NotReceive {
		return
	}
	pub(u, "OnRecvNewMessage", m)
	pub(u, "OnTotalUnreadMessageCountChanged", total(u))
	bg := must(rdb.HGet(ctx, "dev:"+u, "background").Result()) == "1"
	if c.RecvMsgOpt == Receive && (bg || must(rdb.PubSubNumSub(ctx, "ev:"+u).Result())["ev:"+u] == 0) {
		d := must(rdb.HGetAll(ctx, "dev:"+u).Result())
		must(rdb.RPush(ctx, "push:"+u, str(map[string]any{"clientMsgID": m.ClientMsgID, "offlinePushInfo": js(push), "fcmToken": d["fcmToken"], "badge": d["badge"]})).Result())
	}
}

func (v *view) hides(m chatMsg) bool {
	return v.Hidden[m.ClientMsgID] || m.SendTime <= max(v.Cleared[m.ConversationID], v.Cleared[""])
}

// history is the conversation's messages that this device shows, oldest first.
func history(id string) []chatMsg {
	lv, sv := loadView(true), loadView(false)
	all := append([]chatMsg{}, lv.Inserted[id]...)
	for i, s := range must(rdb.LRange(ctx, "msgs:"+id, 0, -1).Result()) {
		var m chatMsg
		json.Unmarshal([]byte(s), &m)
		m.Seq = int64(i + 1)
		all = append(all, m)
	}
	sort.SliceStable(all, func(i, j int) bool { return all[i].SendTime < all[j].SendTime })
	out := []chatMsg{}
	for _, m := range all {
		burnt := m.IsPrivate && m.HasReadTime > 0 && now() > m.HasReadTime+int64(m.BurnDuration)*1000
		if !lv.hides(m) && !sv.hides(m) && !burnt {
			out = append(out, m)
		}
	}
	return out
}

// editMsgs rewrites the stored messages of a conversation that f changes.
func editMsgs(id string, f func(m *chatMsg) bool) (out []chatMsg) {
	for i, s := range must(rdb.LRange(ctx, "msgs:"+id, 0, -1).Result()) {
		var m chatMsg
		json.Unmarshal([]byte(s), &m)
		m.Seq = int64(i + 1)
		if f(&m) {
			must(rdb.LSet(ctx, "msgs:"+id, int64(i), str(m)).Result())
			out = append(out, m)
		}
	}
	return
}

type histReq struct {
	UserID, GroupID, ConversationID, StartClientMsgID string
	Count                                             int
}

func (r histReq) conv() string {
	switch {
	case r.ConversationID != "":
		return r.ConversationID
	case r.GroupID != "":
		return convID(2, me, r.GroupID)
	}
	return convID(1, me, r.UserID)
}

// histPage returns up to count messages before (or after) the start, nearest first, and whether it reached the end.
func histPage(data string, newer bool) ([]chatMsg, bool) {
	r := in[histReq](data)
	login()
	h := history(r.conv())
	i := len(h)
	if newer {
		i = -1
	}
	for j, m := range h {
		if m.ClientMsgID == r.StartClientMsgID {
			i = j
		}
	}
	out := []chatMsg{}
	for j := i + map[bool]int{true: 1, false: -1}[newer]; j >= 0 && j < len(h) && len(out) < r.Count; {
		out = append(out, h[j])
		j += map[bool]int{true: 1, false: -1}[newer]
	}
	n := len(out)
	return out, (newer && i+n >= len(h)-1) || (!newer && i-n <= 0)
}

func GetHistoryMessageList(callback branovo.Base, operationID, data string) {
	run(callback, func() any { l, _ := histPage(data, false); return l })
}

func GetHistoryMessageListReverse(callback branovo.Base, operationID, data string) {
	run(callback, func() any { l, _ := histPage(data, true); return l })
}

func GetAdvancedHistoryMessageList(callback branovo.Base, operationID, data string) {
	run(callback, func() any {
		l, end := histPage(data, false)
		return map[string]any{"messageList": l, "isEnd": end}
	})
}

func FindMessageList(callback branovo.Base, operationID, data string) {
	run(callback, func() any {
		login()
		out := []chatMsg{}
		for _, r := range in[[]struct {
			ConversationID  string
			ClientMsgIDList []string
		}](data) {
			for _, m := range history(r.ConversationID) {
				if slices.Contains(r.ClientMsgIDList, m.ClientMsgID) {
					out = append(out, m)
				}
			}
		}
		return map[string]any{"totalCount": len(out), "findResultItems": out}
	})
}

func SearchLocalMessages(callback branovo.Base, operationID, searchParam string) {
	run(callback, func() any {
		p := in[struct {
			ConversationID                       string
			KeywordList                          []string
			MessageTypeList                      []int32
			SenderUserIDList                     []string
			SearchTimePosition, SearchTimePeriod int64
			PageIndex, Count                     int64
		}](searchParam)
		ids := []string{p.ConversationID}
		if p.ConversationID == "" {
			ids = must(rdb.HKeys(ctx, "conv:"+login()).Result())
		}
		login()
		type item struct {
			ConversationID string `json:"conversationID"`
			MessageCount   int    `json:"messageCount"`
			MessageList    []chatMsg  `json:"messageList"`
		}
		items, total := []item{}, 0
		end := p.SearchTimePosition * 1000
		if end == 0 {
			end = now()
		}
		for _, id := range ids {
			var ms []chatMsg
			for _, m := range history(id) {
				text := str(m.Content)
				ok := len(p.KeywordList) == 0 || hit(p.KeywordList, true, text)
				ok = ok && (len(p.MessageTypeList) == 0 || slices.Contains(p.MessageTypeList, m.ContentType))
				ok = ok && (len(p.SenderUserIDList) == 0 || slices.Contains(p.SenderUserIDList, m.SendID))
				ok = ok && m.SendTime <= end && (p.SearchTimePeriod == 0 || m.SendTime >= end-p.SearchTimePeriod*1000)
				if ok {
					ms = append(ms, m)
				}
			}
			if len(ms) > 0 {
				items, total = append(items, item{id, len(ms), ms}), total+len(ms)
			}
		}
		if p.PageIndex > 0 {
			items = page(items, (p.PageIndex-1)*p.Count, p.Count)
		}
		return map[string]any{"totalCount": total, "searchResultItems": items}
	})
}
