package alveria

import (
	"slices"
	"time"
)

// meetingRoom is a call or meeting room; no media server stands behind it.
type meetingRoom struct {
	RoomID, InviterUserID, GroupID, MediaType, MeetingName, HostUserID string
	InviteeUserIDList, Pending, Participants                           []string
	Timeout                                                            int32
	StartTime, MeetingDuration                                         int64
	Closed                                                             bool
}

type sigReq struct {
	Invitation      meetingRoom
	OfflinePushInfo any
	RoomID, GroupID string
}

// reqOf parses a request and loads the open room that it names.
func reqOf(s string) (q sigReq, r meetingRoom) {
	if q = in[sigReq](s); q.RoomID == "" {
		q.RoomID = q.Invitation.RoomID
	}
	check(getJ("room:"+q.RoomID, &r) && !r.Closed, ErrNotFound, "no room %s", q.RoomID)
	return
}

// join records a new token for the user in the room.
func join(roomID string) map[string]string {
	t := newID()
	must(rdb.HSet(ctx, "roomtoken:"+roomID, login(), t).Result())
	return map[string]string{"roomID": roomID, "token": t}
}

func invite(cb base, inviteReq string, inGroup bool) {
	run(cb, func() any {
		q := in[sigReq](inviteReq)
		r := &q.Invitation
		if login(); inGroup {
			role(r.GroupID, Member)
			r.InviteeUserIDList = slices.DeleteFunc(memberIDs(r.GroupID, 0), func(u string) bool { return u == me })
		}
		check(len(r.InviteeUserIDList) > 0, ErrArgs, "no invitees")
		if r.RoomID == "" {
			r.RoomID = newID()
		}
		r.InviterUserID, r.Participants, r.Pending = me, []string{me}, r.InviteeUserIDList
		setJ("room:"+r.RoomID, r)
		if inGroup {
			rdb.Set(ctx, "grouproom:"+r.GroupID, r.RoomID, 0)
		}
		pubOthers(r.InviteeUserIDList, "OnReceiveNewInvitation", q)
		time.AfterFunc(time.Duration(r.Timeout)*time.Second, func() {
			var now meetingRoom
			if r.Timeout > 0 && getJ("room:"+r.RoomID, &now) && len(now.Pending) > 0 {
				pubAll(append(now.Pending, r.InviterUserID), "OnInvitationTimeout", q)
			}
		})
		return join(r.RoomID)
	})
}

func SignalingInvite(callback base, _, inviteReq string) {
	invite(callback, inviteReq, false)
}

func SignalingInviteInGroup(callback base, _, inviteReq string) {
	invite(callback, inviteReq, true)
}

// editRoom changes a room as f says, then tells those in it, or invited to it, but the user.
func editRoom(cb base, s, kind string, f func(r *meetingRoom) any) {
	run(cb, func() any {
		q, r := reqOf(s)
		to := append(slices.Clone(r.Participants), r.Pending...)
		check(slices.Contains(to, login()), ErrPerm, "not in room %s", r.RoomID)
		out := f(&r)
		setJ("room:"+r.RoomID, r)
		if q.Invitation = r; kind != "" {
			pubOthers(to, kind, q)
		}
		return out
	})
}

// answer takes the user off an invitation's pending list, tells the inviter and the user's other devices.
func answer(cb base, inviteReq string, accept bool) {
	kind := map[bool]string{true: "OnInviteeAccepted", false: "OnInviteeRejected"}[accept]
	editRoom(cb, inviteReq, "", func(r *meetingRoom) any {
		check(slices.Contains(r.Pending, me), ErrNotFound, "no invitation to %s", me)
		r.Pending = slices.DeleteFunc(r.Pending, func(u string) bool { return u == me })
		q := sigReq{Invitation: *r}
		pub(r.InviterUserID, kind, q)
		emit(me, event{K: kind + "ByOtherDevice", D: str(q), O: true})
		if !accept {
			return ""
		}
		r.Participants = append(r.Participants, me)
		return join(r.RoomID)
	})
}

func SignalingAccept(callback base, _, inviteReq string) {
	answer(callback, inviteReq, true)
}

func SignalingReject(callback base, _, inviteReq string) {
	answer(callback, inviteReq, false)
}

func SignalingCancel(callback base, _, inviteReq string) {
	editRoom(callback, inviteReq, "OnInvitationCancelled", func(r *meetingRoom) any {
		check(r.InviterUserID == me, ErrPerm, "only the inviter cancels")
		r.Pending, r.Closed = nil, len(r.Participants) < 2
		return ""
	})
}

func SignalingHungUp(callback base, _, inviteReq string) {
	editRoom(callback, inviteReq, "OnHangUp", func(r *meetingRoom) any {
		r.Participants = slices.DeleteFunc(r.Participants, func(u string) bool { return u == me })
		r.Closed = r.HostUserID == "" && len(r.Participants) < 2
		return ""
	})
}

func SignalingSendCustomSignal(callback base, _, customReq, invite string) {
	do(callback, func() {
		_, r := reqOf(invite)
		if c := in[sigReq](customReq); c.RoomID != "" {
			_, r = reqOf(customReq)
		}
		check(slices.Contains(r.Participants, login()), ErrPerm, "not in room %s", r.RoomID)
		pubOthers(r.Participants, "OnReceiveCustomSignal", js(customReq))
	})
}

func SignalingGetRoomByGroupID(callback base, _, req string) {
	run(callback, func() any {
		g := in[sigReq](req).GroupID
		role(g, Member)
		_, r := reqOf(str(sigReq{RoomID: must(rdb.Get(ctx, "grouproom:"+g).Result())}))
		return map[string]any{"roomID": r.RoomID, "invitation": r, "participant": r.Participants}
	})
}

func SignalingGetTokenByRoomID(callback base, _, req string) {
	run(callback, func() any { _, r := reqOf(req); return join(r.RoomID) })
}

func SignalingCreateMeeting(callback base, _, createReq string) {
	run(callback, func() any {
		r := in[meetingRoom](createReq)
		r.RoomID, r.HostUserID, r.InviterUserID, r.Pending, r.Participants = newID(), login(), me, r.InviteeUserIDList, []string{me}
		setJ("room:"+r.RoomID, r)
		for _, u := range append(r.InviteeUserIDList, me) {
			rdb.SAdd(ctx, "meetings:"+u, r.RoomID)
		}
		pubOthers(r.InviteeUserIDList, "OnReceiveNewInvitation", sigReq{Invitation: r})
		return join(r.RoomID)
	})
}

func SignalingJoinMeeting(callback base, _, req string) {
	editRoom(callback, req, "OnRoomParticipantConnected", func(r *meetingRoom) any {
		r.Pending = slices.DeleteFunc(r.Pending, func(u string) bool { return u == me })
		r.Participants = append(slices.DeleteFunc(r.Participants, func(u string) bool { return u == me }), me)
		return join(r.RoomID)
	})
}

func SignalingGetMeetings(callback base, _ string) {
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

func SignalingUpdateMeetingInfo(callback base, _, updateReq string) {
	editRoom(callback, updateReq, "", func(r *meetingRoom) any {
		check(r.HostUserID == me, ErrPerm, "only the host updates the meeting")
		into(updateReq, r)
		r.HostUserID = me
		return r
	})
}

func SignalingCloseRoom(callback base, _, closeReq string) {
	editRoom(callback, closeReq, "OnRoomParticipantDisconnected", func(r *meetingRoom) any {
		check(r.HostUserID == "" || r.HostUserID == me, ErrPerm, "only the host closes the meeting")
		r.Closed = true
		return ""
	})
}

func SignalingOperateStream(callback base, _, operateStream, streamID, kind string, isMixer, isJson bool) {
	do(callback, func() {
		_, r := reqOf(operateStream)
		check(slices.Contains(r.Participants, login()), ErrPerm, "not in room %s", r.RoomID)
		pubOthers(r.Participants, "OnStreamChange", map[string]any{"roomID": r.RoomID, "userID": me, "streamID": streamID, "type": kind, "isMixer": isMixer, "isJson": isJson})
	})
}
