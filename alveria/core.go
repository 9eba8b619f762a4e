// Package alveria is the client core; a Redis server stands in for the IM server.
package alveria

import (
	"context"
	"crypto/rand"
	"encoding/hex"
	"encoding/json"
	"errors"
	"fmt"
	"os"
	"path/filepath"
	"reflect"
	"sort"
	"strconv"
	"strings"
	"sync"
	"time"

	"example.com/imcore/branovo"
	"github.com/redis/go-redis/v9"
)

const version = "1.0.0"

const (
	StatusLoggedOut int32 = 1 + iota
	StatusLogging
	StatusLoggedIn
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
	TypeKey     string `json:"typeKey"`
	CanRepeat   bool   `json:"canRepeat"`
	NeedToCount bool   `json:"needToCount"`
	Counter     int32  `json:"counter"`
}

type Caller interface{}

type sdkConfig struct {
	APIAddr  string `json:"apiAddr"`
	DataDir  string `json:"dataDir"`
	Platform int32  `json:"platform"`
}

var (
	mu     sync.Mutex
	ctx    = context.Background()
	cfg    sdkConfig
	rdb    *redis.Client
	conn   branovo.OnConnListener
	me     string
	myTok  string
	sid    string
	status = StatusLoggedOut
	sub    *redis.PubSub
	lis    = map[string]any{}
	beat   *time.Ticker
	online = true
)

type apiErr struct {
	code int32
	msg  string
}

func fail(code int32, f string, a ...any) { panic(apiErr{code, fmt.Sprintf(f, a...)}) }

func check(ok bool, code int32, f string, a ...any) {
	if !ok {
		fail(code, f, a...)
	}
}

type result interface {
	OnError(int32, string)
	OnSuccess(string)
}

// run calls f and reports its value, or the failure it panicked with, to cb.
func run(cb result, f func() any) {
	var out string
	defer func() {
		if r := recover(); r != nil {
			e, ok := r.(apiErr)
			if !ok {
				e = apiErr{ErrNet, fmt.Sprint(r)}
			}
			if cb != nil {
				cb.OnError(e.code, e.msg)
			}
		} else if cb != nil {
			cb.OnSuccess(out)
		}
	}()
	out = str(f())
}

func str(v any) string {
	if s, ok := v.(string); ok {
		return s
	}
	b, _ := json.Marshal(v)
	return string(b)
}

func into(s string, v any) { check(json.Unmarshal([]byte(s), v) == nil, ErrArgs, "bad JSON: %q", s) }

func in[T any](s string) (v T) { into(s, &v); return }

func must[T any](v T, err error) T {
	if err != nil && err != redis.Nil {
		panic(apiErr{ErrNet, err.Error()})
	}
	return v
}

func login() string {
	check(status == StatusLoggedIn, ErrNotLogin, "not logged in")
	return me
}

func now() int64 { return time.Now().UnixMilli() }

func newID() string {
	b := make([]byte, 12)
	rand.Read(b)
	return hex.EncodeToString(b)
}

func getJ(key string, v any) bool {
	s := must(rdb.Get(ctx, key).Result())
	return s != "" && json.Unmarshal([]byte(s), v) == nil
}

func setJ(key string, v any) { must(rdb.Set(ctx, key, str(v), 0).Result()) }

func hgetJ(key, field string, v any) bool {
	s := must(rdb.HGet(ctx, key, field).Result())
	return s != "" && json.Unmarshal([]byte(s), v) == nil
}

func hsetJ(key, field string, v any) { must(rdb.HSet(ctx, key, field, str(v)).Result()) }

func hvals[T any](key string) []T {
	var out []T
	for _, s := range must(rdb.HVals(ctx, key).Result()) {
		var v T
		if json.Unmarshal([]byte(s), &v) == nil {
			out = append(out, v)
		}
	}
	return out
}

func members(key string) []string {
	m := must(rdb.SMembers(ctx, key).Result())
	sort.Strings(m)
	return m
}

func page[T any](l []T, offset, count int64) []T {
	if offset >= int64(len(l)) {
		return []T{}
	}
	if count <= 0 || offset+count > int64(len(l)) {
		count = int64(len(l)) - offset
	}
	return l[offset : offset+count]
}

// hit reports whether any keyword is in one of the fields that the flags pick.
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

type event struct {
	K string `json:"k"`
	D string `json:"d,omitempty"`
	S string `json:"s,omitempty"`
	P int32  `json:"p,omitempty"`
	O bool   `json:"o,omitempty"`
}

// pub sends a listener event, named by its Go method, to a user's sessions.
func pub(uid, kind string, v any) {
	must(rdb.Publish(ctx, "ev:"+uid, str(event{K: kind, D: str(v), S: sid})).Result())
}

func pubAll(uids []string, kind string, v any) {
	for _, u := range uids {
		pub(u, kind, v)
	}
}

func pubOthers(kind string, v any) {
	must(rdb.Publish(ctx, "ev:"+me, str(event{K: kind, D: str(v), S: sid, O: true})).Result())
}

func deliver(k, d string) {
	mu.Lock()
	ls := []any{conn}
	for _, l := range lis {
		ls = append(ls, l)
	}
	mu.Unlock()
	if k == "OnRecvNewMessage" {
		deliver("OnRecvNewMessages", "["+d+"]")
	}
	for _, l := range ls {
		if l == nil || reflect.ValueOf(l).IsNil() {
			continue
		}
		m := reflect.ValueOf(l).MethodByName(k)
		if !m.IsValid() {
			continue
		}
		var args []reflect.Value
		if m.Type().NumIn() == 1 {
			if m.Type().In(0).Kind() == reflect.Int32 {
				n, _ := strconv.Atoi(d)
				args = append(args, reflect.ValueOf(int32(n)))
			} else {
				args = append(args, reflect.ValueOf(d))
			}
		}
		m.Call(args)
	}
}

func listen(ps *redis.PubSub, mySid string) {
	for msg := range ps.Channel() {
		var e event
		if json.Unmarshal([]byte(msg.Payload), &e) != nil || (e.O && e.S == mySid) {
			continue
		}
		if e.K == "kick" {
			if e.P == cfg.Platform && e.S != mySid {
				stop()
				conn.OnKickedOffline()
			}
			continue
		}
		deliver(e.K, e.D)
	}
}

func stop() {
	mu.Lock()
	defer mu.Unlock()
	if sub != nil {
		sub.Close()
		sub = nil
	}
	if status == StatusLoggedIn {
		rdb.Del(ctx, fmt.Sprintf("sess:%s:%d", me, cfg.Platform))
	}
	status, me, myTok = StatusLoggedOut, "", ""
}

func InitSDK(listener branovo.OnConnListener, operationID, config string) bool {
	var c sdkConfig
	if json.Unmarshal([]byte(config), &c) != nil || c.APIAddr == "" {
		return false
	}
	if c.DataDir == "" {
		c.DataDir = "."
	}
	cfg, conn = c, listener
	rdb = redis.NewClient(&redis.Options{Addr: c.APIAddr})
	return true
}

func SdkVersion() string { return version }

func Login(callback branovo.Base, operationID, uid, token string) {
	run(callback, func() any {
		check(rdb != nil, ErrNotLogin, "initSDK was not called")
		check(status != StatusLoggedIn, ErrArgs, "already logged in")
		status = StatusLogging
		conn.OnConnecting()
		t, err := rdb.Get(ctx, "token:"+uid).Result()
		if err != nil && err != redis.Nil {
			status = StatusLoggedOut
			conn.OnConnectFailed(ErrNet, err.Error())
			fail(ErrNet, "%v", err)
		}
		if token == "" || t != token {
			status = StatusLoggedOut
			fail(ErrToken, "token refused for %s", uid)
		}
		conn.OnConnectSuccess()
		sid = newID()
		ps := rdb.Subscribe(ctx, "ev:"+uid)
		must(ps.Receive(ctx))
		rdb.SetNX(ctx, "user:"+uid, str(userRec{UserID: uid, Nickname: uid, CreateTime: now()}), 0)
		rdb.Set(ctx, fmt.Sprintf("sess:%s:%d", uid, cfg.Platform), sid, 0)
		rdb.Publish(ctx, "ev:"+uid, str(event{K: "kick", S: sid, P: cfg.Platform}))
		mu.Lock()
		sub, me, myTok, status = ps, uid, token, StatusLoggedIn
		mu.Unlock()
		go listen(ps, sid)
		deliver("OnSyncServerStart", "")
		if _, err := rdb.HLen(ctx, "conv:"+uid).Result(); err != nil {
			deliver("OnSyncServerFailed", "")
		} else {
			deliver("OnSyncServerFinish", "")
		}
		return ""
	})
}

func Logout(callback branovo.Base, operationID string) {
	run(callback, func() any { login(); stop(); return "" })
}

func GetLoginStatus() int32 { return status }

func GetLoginUser() string { return me }

func CheckToken(apiAddr, userID, token string) error {
	c := redis.NewClient(&redis.Options{Addr: apiAddr})
	defer c.Close()
	t, err := c.Get(ctx, "token:"+userID).Result()
	if err != nil && err != redis.Nil {
		return err
	}
	if token == "" || t != token {
		return fmt.Errorf("token refused for %s", userID)
	}
	return nil
}

// heartbeat checks the server and the user's token, and reports a change of either.
func heartbeat() error {
	t, err := rdb.Get(ctx, "token:"+me).Result()
	if err != nil && err != redis.Nil {
		if online {
			conn.OnConnectFailed(ErrNet, err.Error())
		}
		online = false
		return err
	}
	if !online {
		online = true
		conn.OnConnectSuccess()
	}
	if status == StatusLoggedIn && t != myTok {
		stop()
		conn.OnUserTokenExpired()
		return errors.New("token expired")
	}
	return nil
}

func SetHeartbeatInterval(sec int64) {
	if beat != nil {
		beat.Stop()
	}
	if sec <= 0 {
		return
	}
	beat = time.NewTicker(time.Duration(sec) * time.Second)
	go func(t *time.Ticker) {
		for range t.C {
			if status == StatusLoggedIn {
				heartbeat()
			}
		}
	}(beat)
}

func WakeUp(callback branovo.Base, operationID string) {
	run(callback, func() any {
		login()
		if err := heartbeat(); err != nil {
			fail(ErrNet, "%v", err)
		}
		return ""
	})
}

func setDev(cb branovo.Base, field string, v any) {
	run(cb, func() any { must(rdb.HSet(ctx, "dev:"+login(), field, v).Result()); return "" })
}

func SetAppBackgroundStatus(callback branovo.Base, operationID string, isBackground bool) {
	setDev(callback, "background", isBackground)
}

func UpdateFcmToken(callback branovo.Base, operationID, fcmToken string) {
	setDev(callback, "fcmToken", fcmToken)
}

func SetAppBadge(callback branovo.Base, operationID string, appUnreadCount int32) {
	setDev(callback, "badge", appUnreadCount)
}

func setL(kind string, l any) {
	mu.Lock()
	lis[kind] = l
	mu.Unlock()
}

func SetAdvancedMsgListener(listener branovo.OnAdvancedMsgListener)       { setL("adv", listener) }
func SetBatchMsgListener(listener branovo.OnBatchMsgListener)             { setL("batch", listener) }
func SetConversationListener(listener branovo.OnConversationListener)     { setL("conv", listener) }
func SetCustomBusinessListener(listener branovo.OnCustomBusinessListener) { setL("biz", listener) }
func SetFriendListener(listener branovo.OnFriendshipListener)             { setL("friend", listener) }
func SetGroupListener(listener branovo.OnGroupListener)                   { setL("group", listener) }
func SetOrganizationListener(listener branovo.OnOrganizationListener)     { setL("org", listener) }
func SetSignalingListener(callback branovo.OnSignalingListener)           { setL("signal", callback) }
func SetSignalingListenerForService(callback branovo.OnSignalingListener) { setL("signal2", callback) }
func SetUserListener(listener branovo.OnUserListener)                     { setL("user", listener) }
func SetWorkMomentsListener(listener branovo.OnWorkMomentsListener)       { setL("wm", listener) }

func AddMessageReactionExtensions()     {}
func DeleteMessageReactionExtensions()  {}
func GetMessageListReactionExtensions() {}
func SetMessageReactionExtensions()     {}

// view is what one device (local) or every device of the user (server) hides.
type view struct {
	Hidden   map[string]bool  `json:"hidden"`
	Cleared  map[string]int64 `json:"cleared"`
	Gone     map[string]int64 `json:"gone"`
	Inserted map[string][]chatMsg `json:"inserted"`
}

func viewPath() string { return filepath.Join(cfg.DataDir, me+".view.json") }

func loadView(local bool) *view {
	v := &view{map[string]bool{}, map[string]int64{}, map[string]int64{}, map[string][]chatMsg{}}
	if local {
		b, _ := os.ReadFile(viewPath())
		json.Unmarshal(b, v)
	} else {
		getJ("view:"+me, v)
	}
	return v
}

func editView(local bool, f func(*view)) {
	v := loadView(local)
	f(v)
	if local {
		os.MkdirAll(cfg.DataDir, 0o755)
		check(os.WriteFile(viewPath(), []byte(str(v)), 0o644) == nil, ErrArgs, "cannot write %s", viewPath())
	} else {
		setJ("view:"+me, v)
	}
}
