import alveria.Alveria;
import branovo.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Logs in as the user and token given, prints every event that arrives, sends a text (and a file,
 * when a path is given) to the peer, waits, reads the history back and logs out.
 * Usage: Example USER TOKEN [PEER [FILE]]; REDIS_ADDR (default 127.0.0.1:6379) names the server.
 */
public class Example {
    static class Result implements Base, SendMsgCallBack {
        final CompletableFuture<String> done = new CompletableFuture<>();
        public void onError(int errCode, String errMsg) { done.completeExceptionally(new Exception(errCode + " " + errMsg)); }
        public void onSuccess(String data) { done.complete(data); }
        public void onProgress(long progress) { System.out.println("progress " + progress + "%"); }
    }

    static String call(String name, Consumer<Result> f) throws Exception {
        Result r = new Result();
        f.accept(r);
        String out = r.done.get();
        System.out.println(name + " -> " + out);
        return out;
    }

    public static void main(String[] args) throws Exception {
        String user = args[0], token = args[1], peer = args.length > 2 ? args[2] : null;
        Object listener = Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[] {
            OnConnListener.class, OnAdvancedMsgListener.class, OnConversationListener.class, OnUserListener.class,
            OnFriendshipListener.class, OnGroupListener.class, OnSignalingListener.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "hashCode": return System.identityHashCode(p);
                    case "equals": return p == a[0];
                    case "toString": return "listener";
                }
                System.out.println("event " + m.getName() + (a == null ? "" : " " + Arrays.toString(a)));
                return null;
            });
        String addr = System.getenv().getOrDefault("REDIS_ADDR", "127.0.0.1:6379");
        String config = "{\"apiAddr\":\"" + addr + "\",\"dataDir\":\"target/example-" + user + "\",\"platform\":1}";
        if (!Alveria.initSDK((OnConnListener) listener, "init", config)) throw new IllegalStateException("bad config");
        Alveria.setAdvancedMsgListener((OnAdvancedMsgListener) listener);
        Alveria.setConversationListener((OnConversationListener) listener);
        Alveria.setUserListener((OnUserListener) listener);
        Alveria.setFriendListener((OnFriendshipListener) listener);
        Alveria.setGroupListener((OnGroupListener) listener);
        Alveria.setSignalingListener((OnSignalingListener) listener);
        System.out.println("sdk " + Alveria.sdkVersion());
        call("login", r -> Alveria.login(r, "login", user, token));
        System.out.println("status " + Alveria.getLoginStatus() + " user " + Alveria.getLoginUser());
        call("getSelfUserInfo", r -> Alveria.getSelfUserInfo(r, "self"));
        if (peer != null) {
            String text = Alveria.createTextMessage("hello from " + user, "text");
            call("sendMessage", r -> Alveria.sendMessage(r, "send", text, peer, "", "{\"title\":\"new message\"}"));
            if (args.length > 3) {
                String file = Alveria.createFileMessageFromFullPath(args[3], "file", new java.io.File(args[3]).getName());
                call("sendMessage", r -> Alveria.sendMessage(r, "send", file, peer, "", ""));
            }
            Thread.sleep(Long.parseLong(System.getenv().getOrDefault("WAIT_SECONDS", "15")) * 1000);
            call("getHistoryMessageList", r -> Alveria.getHistoryMessageList(r, "history", "{\"userID\":\"" + peer + "\",\"count\":20}"));
        }
        call("logout", r -> Alveria.logout(r, "logout"));
        System.out.println("status " + Alveria.getLoginStatus());
        System.exit(0);
    }
}
