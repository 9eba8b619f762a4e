package alveria

import (
	"slices"
	"time"

	"example.com/imcore/branovo"
)

// meetingRoom is a call or meeting; the real-time media server itself is not part of this core.
type meetingRoom struct {
	RoomID            string   `json:"roomID"`
	InviterUserID     string   `json:"inviterUserID"`
	InviteeUserIDList []string `json:"inviteeUserIDList"`
	Pending           []string `json:"pending"`
	Participants      []string `json:"participants"`
	GroupID           string   `json:"groupID"`
	MediaType         string   `json:"mediaType"`
	SessionType       int32    `json:"sessionType"`
	Timeout           int32    `json:"timeout"`
	MeetingName       string   `json:"meetingName,omitempty"`
	StartTime         int64    `json:"startTime,omitempty"`
	MeetingDuration   int64    `json:"meetingDuration,omitempty"`
	HostUserID        string   `json:"hostUserID,omitempty"`
	Closed            bool     `json:"closed"`
}

type sigReq struct {
	Invitation      meetingRoom `json:"invitation"`
	OfflinePushInfo any  `json:"offlinePushInfo"`
	RoomID, GroupID string
}

func room(id string) (r meetingRoom) {
	check(id != "" && getJ("room:"+id, &r) && !r.Closed, ErrNotFound, "no room %s", id)
	return
}

func reqOf(s string) (sigReq, meetingRoom) {
	q := in[sigReq](s)
	if q.RoomID == "" {
		q.RoomID = q.Invitation.RoomID
	}
	return q, room(q.RoomID)
}

func token(roomID string) map[string]string {
	t := newID()
	must(rdb.HSet(ctx, "roomtoken:"+roomID, login(), t).Result())
	return map[string]string{"roomID": roomID, "token": t}
}

func pubRoom(ids []string, kind string, v any) {
	for _, u := range ids {
		if u != me {
			pub(u, kind, v)
		}
	}
}

func invite(cb branovo.Base, inviteReq string, inGroup bool) {
	run(cb, func() any {
		q := in[sigReq](inviteReq)
		r := q.Invitation
		if inGroup {
			role(r.GroupID, Member)
			r.InviteeUserIDList = slices.DeleteFunc(memberIDs(r.GroupID), func(u string) bool { return u == me })
		}
		check(len(r.InviteeUserIDList) > 0, ErrArgs, "no invitees")
		if r.RoomID == "" {
			r.RoomID = newID()
		}
		r.InviterUserID, r.Participants, r.Pending = login(), []string{me}, r.InviteeUserIDList
		setJ("room:"+r.RoomID, r)
		if r.GroupID != "" {
			rdb.Set(ctx, "grouproom:"+r.GroupID, r.RoomID, 0)
		}
		q.Invitation = r
		pubRoom(r.InviteeUserIDList, "OnReceiveNewInvitation", q)
		if r.Timeout > 0 {
			time.AfterFunc(time.Duration(r.Timeout)*time.Second, func() {
				var now meetingRoom
				if getJ("room:"+r.RoomID, &now) {
					for _, u := range now.Pending {
						pub(u, "OnInvitationTimeout", q)
						pub(r.InviterUserID, "OnInvitationTimeout", q)
					}
				}
			})
		}
		return token(r.RoomID)
	})
}

func SignalingInvite(callback branovo.Base, operationID, inviteReq string) {
	invite(callback, inviteReq, false)
}

func SignalingInviteInGroup(callback branovo.Base, operationID, inviteReq string) {
	invite(callback, inviteReq, true)
}

// answer takes the user off an invitation's pending list and tells the inviter and the user's other devices.
func answer(cb branovo.Base, inviteReq string, accept bool) {
	run(cb, func() any {
		q, r := reqOf(inviteReq)
		i := slices.Index(r.Pending, login())
		check(i >= 0, ErrNotFound, "no invitation to %s in room %s", me, r.RoomID)
		r.Pending = slices.Delete(r.Pending, i, i+1)
		q.Invitation = r
		var out any = ""
		if accept {
			r.Participants = append(r.Participants, me)
			out = token(r.RoomID)
			pub(r.InviterUserID, "OnInviteeAccepted", q)
			pubOthers("OnInviteeAcceptedByOtherDevice", q)
		} else {
			pub(r.InviterUserID, "OnInviteeRejected", q)
			pubOthers("OnInviteeRejectedByOtherDevice", q)
		}
		setJ("room:"+r.RoomID, r)
		return out
	})
}

func SignalingAccept(callback branovo.Base, operationID, inviteReq string) {
	answer(callback, inviteReq, true)
}

func SignalingReject(callback branovo.Base, operationID, inviteReq string) {
	answer(callback, inviteReq, false)
}

// editRoom changes a room that the user is in and tells the room's other members.
func editRoom(cb branovo.Base, s string, kind string, f func(q *sigReq, r *meetingRoom)) {
	run(cb, func() any {
		q, r := reqOf(s)
		check(slices.Contains(r.Participants, login()) || r.HostUserID == me, ErrPerm, "not in room %s", r.RoomID)
		to := append(append([]string{}, r.Participants...), r.Pending...)
		f(&q, &r)
		setJ("room:"+r.RoomID, r)
		q.Invitation = r
		pubRoom(to, kind, q)
		return ""
	})
}

func SignalingCancel(callback branovo.Base, operationID, inviteReq string) {
	editRoom(callback, inviteReq, "OnInvitationCancelled", func(q *sigReq, r *meetingRoom) {
		check(r.InviterUserID == me, ErrPerm, "only the inviter cancels")
		r.Pending, r.Closed = nil, len(r.Participants) <= 1
	})
}

func SignalingHungUp(callback branovo.Base, operationID, inviteReq string) {
	editRoom(callback, inviteReq, "OnHangUp", func(q *sigReq, r *meetingRoom) {
		r.Participants = slices.DeleteFunc(r.Participants, func(u string) bool { return u == me })
		r.Closed = r.HostUserID == "" && len(r.Participants) == 0
	})
}

func SignalingSendCustomSignal(callback branovo.Base, operationID, customReq, invite string) {
	run(callback, func() any {
		c := in[struct{ RoomID string }](customReq)
		if c.RoomID == "" {
			c.RoomID = in[sigReq](invite).Invitation.RoomID
		}
		r := room(c.RoomID)
		check(slices.Contains(r.Participants, login()), ErrPerm, "not in room %s", r.RoomID)
		pubRoom(r.Participants, "OnReceiveCustomSignal", js(customReq))
		return ""
	})
}

func SignalingGetRoomByGroupID(callback branovo.Base, operationID, req string) {
	run(callback, func() any {
		g := in[sigReq](req).GroupID
		role(g, Member)
		r := room(must(rdb.Get(ctx, "grouproom:"+g).Result()))
		return map[string]any{"roomID": r.RoomID, "invitation": r, "participant": r.Participants}
	})
}

func SignalingGetTokenByRoomID(callback branovo.Base, operationID, req string) {
	run(callback, func() any {
		q := in[sigReq](req)
		return token(room(q.RoomID).RoomID)
	})
}

func SignalingCreateMeeting(callback branovo.Base, operationID, createReq string) {
	run(callback, func() any {
		r := in[meetingRoom](createReq)
		r.RoomID, r.HostUserID, r.InviterUserID, r.Pending = newID(), login(), me, r.InviteeUserIDList
		r.Participants = []string{me}
		setJ("room:"+r.RoomID, r)
		for _, u := range append(r.InviteeUserIDList, me) {
			rdb.SAdd(ctx, "meetings:"+u, r.RoomID)
		}
		pubRoom(r.InviteeUserIDList, "OnReceiveNewInvitation", sigReq{Invitation: r})
		return token(r.RoomID)
	})
}

func SignalingJoinMeeting(callback branovo.Base, operationID, req string) {
	run(callback, func() any {
		_, r := reqOf(req)
		if !slices.Contains(r.Participants, login()) {
			r.Participants = append(r.Participants, me)
		}
		r.Pending = slices.DeleteFunc(r.Pending, func(u string) bool { return u == me })
		setJ("room:"+r.RoomID, r)
		pubRoom(r.Participants, "OnRoomParticipantConnected", map[string]any{"roomID": r.RoomID, "userID": me, "participants": r.Participants})
		return token(r.RoomID)
	})
}

func SignalingGetMeetings(callback branovo.Base, operationID string) {
	run(callback, func() any {
		out := []meetingRoom{}
		for _, id := range members("meetings:" + login()) {
			var r meetingRoom
			if getJ("room:"+id, &r) && !r.Closed {
				out = append(out, r)
			}
		}
		return map[string]any{"meetingInfoList": out}
	})
}

func SignalingUpdateMeetingInfo(callback branovo.Base, operationID, updateReq string) {
	run(callback, func() any {
		_, r := reqOf(updateReq)
		check(r.HostUserID == login(), ErrPerm, "only the host updates the meeting")
		id, host := r.RoomID, r.HostUserID
		into(updateReq, &r)
		r.RoomID, r.HostUserID = id, host
		setJ("room:"+id, r)
		return r
	})
}

func SignalingCloseRoom(callback branovo.Base, operationID, closeReq string) {
	editRoom(callback, closeReq, "OnRoomParticipantDisconnected", func(q *sigReq, r *meetingRoom) {
		check(r.HostUserID == "" || r.HostUserID == me, ErrPerm, "only the host closes the meeting")
		r.Closed = true
	})
}

func SignalingOperateStream(callback branovo.Base, operationID, operateStream, streamID, kind string, isMixer, isJson bool) {
	run(callback, func() any {
		_, r := reqOf(operateStream)
		check(slices.Contains(r.Participants, login()), ErrPerm, "not in room %s", r.RoomID)
		pubRoom(r.Participants, "OnStreamChange", map[string]any{"roomID": r.RoomID, "userID": me, "streamID": streamID, "type": kind, "isMixer": isMixer, "isJson": isJson})
		return ""
	})
}
