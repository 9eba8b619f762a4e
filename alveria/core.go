// Package alveria is the client core; a Redis server stands in for the IM server.
package alveria

import (
	"context"
	"crypto/rand"
	"encoding/hex"
	"encoding/json"
	"errors"
	"fmt"
	"maps"
	"reflect"
	"regexp"
	"slices"
	"strconv"
	"strings"
	"sync"
	"time"

	"example.com/imcore/branovo"
	"github.com/redis/go-redis/v9"
)

const (
	StatusLoggedOut int32 = 1
	StatusLoggedIn  int32 = 3
)

const (
	ErrArgs int32 = 1001 + iota
	ErrNotLogin
	ErrToken
	ErrNet
	ErrNotFound
	ErrPerm
	ErrRefused
)

var ErrNotSetCallback = errors.New("not set callback")
var ErrNotSetFunc = errors.New("not set func")

type MessageType struct {
	TypeKey                string
	CanRepeat, NeedToCount bool
	Counter                int32
}

type base = branovo.Base

type obj = map[string]any

type sendCallBack = branovo.SendMsgCallBack

var (
	mu  sync.Mutex
	ctx = context.Background()
	cfg struct {
		APIAddr, DataDir string
		Platform         int32
	}
	rdb    *redis.Client
	conn   branovo.OnConnListener
	me     string
	myTok  string
	sid    string
	status = StatusLoggedOut
	sub    *redis.PubSub
	lis    = obj{}
	beat   *time.Ticker
	online = true
)

type apiErr struct {
	code int32
	msg  string
}

func check(ok bool, code int32, f string, a ...any) {
	if !ok {
		panic(apiErr{code, fmt.Sprintf(f, a...)})
	}
}

type result interface {
	OnError(int32, string)
	OnSuccess(string)
}

func run(cb result, f func() any) {
	defer func() {
		if r := recover(); r != nil && cb != nil {
			e, ok := r.(apiErr)
			if !ok {
				e = apiErr{ErrNet, fmt.Sprint(r)}
			}
			cb.OnError(e.code, e.msg)
		}
	}()
	if out := str(f()); cb != nil {
		cb.OnSuccess(out)
	}
}

func do(cb result, f func()) { run(cb, func() any { f(); return "" }) }

var structKey = regexp.MustCompile(`[{,]"[A-Z]\w*":`)

func str(v any) string {
	if s, ok := v.(string); ok {
		return s
	}
	b, _ := json.Marshal(v)
	return structKey.ReplaceAllStringFunc(string(b), func(k string) string { return k[:2] + strings.ToLower(k[2:3]) + k[3:] })
}

func decode(s string, v any) bool { return s != "" && json.Unmarshal([]byte(s), v) == nil }

func into(s string, v any) { check(decode(s, v), ErrArgs, "bad JSON: %q", s) }

func in[T any](s string) (v T) { into(s, &v); return }

func must[T any](v T, err error) T {
	if err != nil && err != redis.Nil {
		panic(apiErr{ErrNet, err.Error()})
	}
	return v
}

func login() string { check(status == StatusLoggedIn, ErrNotLogin, "not logged in"); return me }

func now() int64 { return time.Now().UnixMilli() }

func newID() string {
	b := make([]byte, 12)
	rand.Read(b)
	return hex.EncodeToString(b)
}

func getJ(key string, v any) bool { return decode(must(rdb.Get(ctx, key).Result()), v) }

func setJ(key string, v any) { must(rdb.Set(ctx, key, str(v), 0).Result()) }

func hgetJ(key, field string, v any) bool { return decode(must(rdb.HGet(ctx, key, field).Result()), v) }

func hsetJ(key, field string, v any) { must(rdb.HSet(ctx, key, field, str(v)).Result()) }

func hvals[T any](key string) []T {
	out := []T{}
	for _, s := range must(rdb.HVals(ctx, key).Result()) {
		out = append(out, in[T](s))
	}
	return out
}

func each[T any](ids []string, f func(id string) (T, bool)) []T {
	out := []T{}
	for _, id := range ids {
		if v, ok := f(id); ok {
			out = append(out, v)
		}
	}
	return out
}

func members(key string) []string {
	return slices.Sorted(slices.Values(must(rdb.SMembers(ctx, key).Result())))
}

func page[T any](l []T, offset, count int64) []T {
	offset = min(offset, int64(len(l)))
	if count <= 0 || offset+count > int64(len(l)) {
		count = int64(len(l)) - offset
	}
	return l[offset : offset+count]
}

func hit(keys []string, pairs ...any) bool {
	for _, k := range keys {
		for i := 0; i < len(pairs); i += 2 {
			if pairs[i].(bool) && strings.Contains(pairs[i+1].(string), k) {
				return true
			}
		}
	}
	return false
}

func put[V any](m *map[string]V, k string, v V) {
	if *m == nil {
		*m = map[string]V{}
	}
	(*m)[k] = v
}

type event struct {
	K, D, S string
	P       int32
	O       bool
}

func emit(uid string, e event) {
	e.S = sid
	must(rdb.Publish(ctx, "ev:"+uid, str(e)).Result())
}

func pub(uid, kind string, v any) { emit(uid, event{K: kind, D: str(v)}) }

func pubAll(uids []string, kind string, v any) {
	for _, u := range uids {
		pub(u, kind, v)
	}
}

func pubOthers(uids []string, kind string, v any) { pubAll(without(uids, me), kind, v) }

func without(l []string, u string) []string {
	return slices.DeleteFunc(slices.Clone(l), func(x string) bool { return x == u })
}

func deliver(k, d string) {
	mu.Lock()
	ls := append([]any{conn}, slices.Collect(maps.Values(lis))...)
	mu.Unlock()
	if k == "OnRecvNewMessage" {
		deliver("OnRecvNewMessages", "["+d+"]")
	}
	for _, l := range ls {
		if v := reflect.ValueOf(l); l != nil && !v.IsNil() && v.MethodByName(k).IsValid() {
			m, args := v.MethodByName(k), []reflect.Value{reflect.ValueOf(d)}
			if n, _ := strconv.Atoi(d); m.Type().NumIn() == 0 {
				args = nil
			} else if m.Type().In(0).Kind() == reflect.Int32 {
				args[0] = reflect.ValueOf(int32(n))
			}
			m.Call(args)
		}
	}
}

func listen(ps *redis.PubSub, mySid string) {
	for msg := range ps.Channel() {
		var e event
		if !decode(msg.Payload, &e) || e.O && e.S == mySid {
		} else if e.K != "kick" {
			deliver(e.K, e.D)
		} else if e.P == cfg.Platform && e.S != mySid {
			stop()
			conn.OnKickedOffline()
		}
	}
}

func stop() {
	mu.Lock()
	defer mu.Unlock()
	if sub != nil {
		sub.Close()
	}
	status, me, myTok, sub = StatusLoggedOut, "", "", nil
}

func InitSDK(listener branovo.OnConnListener, _, config string) bool {
	if !decode(config, &cfg) || cfg.APIAddr == "" {
		return false
	}
	conn, rdb = listener, redis.NewClient(&redis.Options{Addr: cfg.APIAddr})
	return true
}

func SdkVersion() string { return "1.0.0" }

func tokenOf(c *redis.Client, uid string) (string, error) {
	t, err := c.Get(ctx, "token:"+uid).Result()
	if err == redis.Nil {
		err = nil
	}
	return t, err
}

func Login(callback base, _, uid, token string) {
	do(callback, func() {
		check(rdb != nil, ErrNotLogin, "initSDK was not called")
		conn.OnConnecting()
		t, err := tokenOf(rdb, uid)
		if err != nil {
			conn.OnConnectFailed(ErrNet, err.Error())
		}
		check(must(t, err) == token && token != "", ErrToken, "token refused for %s", uid)
		conn.OnConnectSuccess()
		ps := rdb.Subscribe(ctx, "ev:"+uid)
		must(ps.Receive(ctx))
		rdb.SetNX(ctx, "user:"+uid, str(userRec{UserID: uid, Nickname: uid, CreateTime: now()}), 0)
		stop()
		mu.Lock()
		sub, me, myTok, sid, status = ps, uid, token, newID(), StatusLoggedIn
		mu.Unlock()
		emit(uid, event{K: "kick", P: cfg.Platform})
		go listen(ps, sid)
		deliver("OnSyncServerStart", "")
		_, err = rdb.HLen(ctx, "conv:"+uid).Result()
		deliver(map[bool]string{true: "OnSyncServerFinish", false: "OnSyncServerFailed"}[err == nil], "")
	})
}

func Logout(callback base, _ string) { do(callback, func() { login(); stop() }) }

func GetLoginStatus() int32 { return status }

func GetLoginUser() string { return me }

func CheckToken(apiAddr, userID, token string) error {
	c := redis.NewClient(&redis.Options{Addr: apiAddr})
	defer c.Close()
	t, err := tokenOf(c, userID)
	if err == nil && (token == "" || t != token) {
		err = fmt.Errorf("token refused for %s", userID)
	}
	return err
}

func heartbeat() error {
	t, err := tokenOf(rdb, me)
	if (err == nil) != online {
		if online = err == nil; online {
			conn.OnConnectSuccess()
		} else {
			conn.OnConnectFailed(ErrNet, err.Error())
		}
	}
	if err == nil && t != myTok {
		stop()
		conn.OnUserTokenExpired()
		err = errors.New("token expired")
	}
	return err
}

func SetHeartbeatInterval(sec int64) {
	if beat != nil {
		beat.Stop()
	}
	if sec > 0 {
		beat = time.NewTicker(time.Duration(sec) * time.Second)
		go func(t *time.Ticker) {
			for range t.C {
				if status == StatusLoggedIn {
					heartbeat()
				}
			}
		}(beat)
	}
}

func WakeUp(callback base, _ string) {
	do(callback, func() { login(); err := heartbeat(); check(err == nil, ErrNet, "%v", err) })
}

func setDev(cb base, field string, v any) {
	do(cb, func() { must(rdb.HSet(ctx, "dev:"+login(), field, v).Result()) })
}

func SetAppBackgroundStatus(callback base, _ string, isBackground bool) {
	setDev(callback, "background", isBackground)
}

func UpdateFcmToken(callback base, _, fcmToken string) {
	setDev(callback, "fcmToken", fcmToken)
}

func SetAppBadge(callback base, _ string, appUnreadCount int32) {
	setDev(callback, "badge", appUnreadCount)
}

func setL(kind string, l any) { mu.Lock(); lis[kind] = l; mu.Unlock() }

func SetAdvancedMsgListener(listener branovo.OnAdvancedMsgListener) { setL("adv", listener) }

func SetBatchMsgListener(listener branovo.OnBatchMsgListener) { setL("batch", listener) }

func SetConversationListener(listener branovo.OnConversationListener) { setL("conv", listener) }

func SetCustomBusinessListener(listener branovo.OnCustomBusinessListener) { setL("biz", listener) }

func SetFriendListener(listener branovo.OnFriendshipListener) { setL("friend", listener) }

func SetGroupListener(listener branovo.OnGroupListener) { setL("group", listener) }

func SetOrganizationListener(listener branovo.OnOrganizationListener) { setL("org", listener) }

func SetSignalingListener(callback branovo.OnSignalingListener) { setL("signal", callback) }

func SetSignalingListenerForService(callback branovo.OnSignalingListener) { setL("signal2", callback) }

func SetUserListener(listener branovo.OnUserListener) { setL("user", listener) }

func SetWorkMomentsListener(listener branovo.OnWorkMomentsListener) { setL("wm", listener) }

func AddMessageReactionExtensions() {}

func DeleteMessageReactionExtensions() {}

func GetMessageListReactionExtensions() {}

func SetMessageReactionExtensions() {}

// view is what one device (local: its data folder) or every device of the user hides or adds.
type view struct {
	Hidden        map[string]bool
	Cleared, Gone map[string]int64
	Inserted      map[string][]chatMsg
}

func editView(local bool, f func(*view)) *view {
	v, key := &view{map[string]bool{}, map[string]int64{}, map[string]int64{}, map[string][]chatMsg{}}, "view:"+me
	if local {
		key += ":" + cfg.DataDir
	}
	if getJ(key, v); f != nil {
		f(v)
		setJ(key, v)
	}
	return v
}
