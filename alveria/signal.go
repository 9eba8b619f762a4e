package alveria

import (
	"cmp"
	"slices"
	"time"
)

// meetingRoom is a call or meeting room; no media server stands behind it.
type meetingRoom struct {
	RoomID, InviterUserID, GroupID, MediaType, MeetingName, HostUserID string

	InviteeUserIDList, Pending, Participants []string
	StartTime, MeetingDuration               int64
	Timeout                                  int32
	Closed                                   bool
}

type sigReq struct {
	Invitation      meetingRoom
	OfflinePushInfo any
	RoomID, GroupID string
}

func join(r *meetingRoom) map[string]string {
	t := newID()
	r.Pending, r.Participants = without(r.Pending, me), append(without(r.Participants, me), me)
	must(rdb.HSet(ctx, "roomtoken:"+r.RoomID, me, t).Result())
	return map[string]string{"roomID": r.RoomID, "token": t}
}

func inRoom(cb base, s string, f func(r *meetingRoom, others []string) any) {
	run(cb, func() any {
		var r meetingRoom
		q := in[sigReq](s)
		id := cmp.Or(q.RoomID+q.Invitation.RoomID, must(rdb.Get(ctx, "grouproom:"+q.GroupID).Result()))
		check(getJ("room:"+id, &r) && !r.Closed, ErrNotFound, "no room %s", id)
		check(slices.Contains(append(r.Participants, r.Pending...), login()), ErrPerm, "not in room %s", id)
		out := f(&r, without(append(r.Participants, r.Pending...), me))
		setJ("room:"+id, r)
		return out
	})
}

func open(r meetingRoom, push any) map[string]string {
	if r.RoomID == "" {
		r.RoomID = newID()
	}
	r.InviterUserID, r.Pending = login(), r.InviteeUserIDList
	t := join(&r)
	setJ("room:"+r.RoomID, r)
	pubOthers(r.InviteeUserIDList, "OnReceiveNewInvitation", sigReq{Invitation: r, OfflinePushInfo: push})
	return t
}

func invite(cb base, inviteReq string, inGroup bool) {
	run(cb, func() any {
		q := in[sigReq](inviteReq)
		r := q.Invitation
		if inGroup {
			role(r.GroupID, Member)
			r.InviteeUserIDList = without(memberIDs(r.GroupID, 0), me)
		}
		check(len(r.InviteeUserIDList) > 0, ErrArgs, "no invitees")
		t := open(r, q.OfflinePushInfo)
		if inGroup {
			rdb.Set(ctx, "grouproom:"+r.GroupID, t["roomID"], 0)
		}
		time.AfterFunc(time.Duration(r.Timeout)*time.Second, func() {
			if getJ("room:"+t["roomID"], &r) && r.Timeout > 0 && len(r.Pending) > 0 {
				pubAll(append(r.Pending, r.InviterUserID), "OnInvitationTimeout", r)
			}
		})
		return t
	})
}

func SignalingInvite(callback base, _, inviteReq string) { invite(callback, inviteReq, false) }

func SignalingInviteInGroup(callback base, _, inviteReq string) { invite(callback, inviteReq, true) }

func answer(cb base, inviteReq string, kind string) {
	inRoom(cb, inviteReq, func(r *meetingRoom, _ []string) any {
		check(slices.Contains(r.Pending, me), ErrNotFound, "no invitation to %s", me)
		r.Pending = without(r.Pending, me)
		pub(r.InviterUserID, kind, r)
		emit(me, event{K: kind + "ByOtherDevice", D: str(r), O: true})
		if kind == "OnInviteeRejected" {
			return ""
		}
		return join(r)
	})
}

func SignalingAccept(callback base, _, inviteReq string) {
	answer(callback, inviteReq, "OnInviteeAccepted")
}

func SignalingReject(callback base, _, inviteReq string) {
	answer(callback, inviteReq, "OnInviteeRejected")
}

func SignalingCancel(callback base, _, inviteReq string) {
	inRoom(callback, inviteReq, func(r *meetingRoom, others []string) any {
		check(r.InviterUserID == me, ErrPerm, "only the inviter cancels")
		pubAll(r.Pending, "OnInvitationCancelled", r)
		r.Pending, r.Closed = nil, len(r.Participants) < 2
		return ""
	})
}

func SignalingHungUp(callback base, _, inviteReq string) {
	inRoom(callback, inviteReq, func(r *meetingRoom, others []string) any {
		r.Participants = without(r.Participants, me)
		r.Closed = r.HostUserID == "" && len(r.Participants) < 2
		pubAll(others, "OnHangUp", r)
		return ""
	})
}

func SignalingSendCustomSignal(callback base, _, customReq, invite string) {
	inRoom(callback, invite, func(r *meetingRoom, others []string) any {
		pubAll(others, "OnReceiveCustomSignal", customReq)
		return ""
	})
}

func SignalingGetRoomByGroupID(callback base, _, req string) {
	inRoom(callback, req, func(r *meetingRoom, _ []string) any { return *r })
}

func SignalingGetTokenByRoomID(callback base, _, req string) {
	inRoom(callback, req, func(r *meetingRoom, _ []string) any { return join(r) })
}

func SignalingCreateMeeting(callback base, _, createReq string) {
	run(callback, func() any {
		r := in[meetingRoom](createReq)
		r.RoomID, r.HostUserID = newID(), login()
		for _, u := range append(r.InviteeUserIDList, me) {
			rdb.SAdd(ctx, "meetings:"+u, r.RoomID)
		}
		return open(r, nil)
	})
}

func SignalingJoinMeeting(callback base, _, req string) {
	inRoom(callback, req, func(r *meetingRoom, others []string) any {
		pubAll(others, "OnRoomParticipantConnected", obj{"roomID": r.RoomID, "userID": me})
		return join(r)
	})
}

func SignalingGetMeetings(callback base, _ string) {
	run(callback, func() any {
		return obj{"meetingInfoList": each(members("meetings:"+login()), func(id string) (r meetingRoom, ok bool) {
			ok = getJ("room:"+id, &r) && !r.Closed
			return
		})}
	})
}

func SignalingUpdateMeetingInfo(callback base, _, updateReq string) {
	inRoom(callback, updateReq, func(r *meetingRoom, _ []string) any {
		into(updateReq, r)
		return r
	})
}

func SignalingCloseRoom(callback base, _, closeReq string) {
	inRoom(callback, closeReq, func(r *meetingRoom, others []string) any {
		r.Closed = true
		pubAll(others, "OnRoomParticipantDisconnected", r)
		return ""
	})
}

func SignalingOperateStream(callback base, _, operateStream, streamID, kind string, isMixer, isJson bool) {
	inRoom(callback, operateStream, func(r *meetingRoom, others []string) any {
		pubAll(others, "OnStreamChange", obj{"roomID": r.RoomID, "userID": me, "streamID": streamID, "type": kind, "isMixer": isMixer, "isJson": isJson})
		return ""
	})
}
