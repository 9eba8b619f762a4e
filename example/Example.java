/*
 * Runs one client session from the command line. A dynamic proxy implements the connection,
 * message and conversation listeners and prints each callback with its arguments. Login, each
 * optional send and logout go through call, which blocks until the Result future completes. With a
 * peer, it sends a text and an optional file, then sleeps WAIT_SECONDS so incoming events can
 * print before logout.
 */
import alveria.Alveria;
import branovo.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * Logs in as USER with TOKEN and prints every event; with PEER, sends it a text (and FILE) and waits for
 * what arrives; logs out. Usage: Example USER TOKEN [PEER [FILE]]; REDIS_ADDR names the server.
 */
public class Example {
    /**
     * Turns either callback style into a future: onError fails it with the code and message joined
     * by a space, so get() throws ExecutionException; progress is ignored.
     */
    static class Result extends CompletableFuture<String> implements Base, SendMsgCallBack {
        public void onError(int errCode, String errMsg) { completeExceptionally(new Exception(errCode + " " + errMsg)); }
        public void onSuccess(String data) { complete(data); }
        public void onProgress(long progress) {}
    }

    /**
     * get() has no timeout, so a callback that never fires blocks main forever.
     */
    static void call(String name, java.util.function.Consumer<Result> f) throws Exception {
        Result r = new Result();
        f.accept(r);
        System.out.println(name + " -> " + r.get());
    }

    public static void main(String[] a) throws Exception {
        Object printer = Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[] {OnConnListener.class,
            OnAdvancedMsgListener.class, OnConversationListener.class}, (p, m, args) -> {
                // args is null for no-argument callbacks such as onConnectSuccess; every proxied
                // method returns void, so null suffices.
                System.out.println("event " + m.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                return null;
            });
        String addr = System.getenv().getOrDefault("REDIS_ADDR", "127.0.0.1:6379"), peer = a.length > 2 ? a[2] : "";
        Alveria.initSDK((OnConnListener) printer, "op", "{\"apiAddr\":\"" + addr + "\",\"dataDir\":\"target/" + a[0] + "\",\"platform\":1}");
        Alveria.setAdvancedMsgListener((OnAdvancedMsgListener) printer);
        Alveria.setConversationListener((OnConversationListener) printer);
        call("login " + Alveria.sdkVersion(), r -> Alveria.login(r, "op", a[0], a[1]));
        if (!peer.isEmpty()) {
            call("send", r -> Alveria.sendMessage(r, "op", Alveria.createTextMessage("hello from " + a[0], "op"), peer, "", ""));
            if (a.length > 3) call("send", r -> Alveria.sendMessage(r, "op", Alveria.createFileMessageFromFullPath(a[3], "op", "file"), peer, "", ""));
            Thread.sleep(Long.parseLong(System.getenv().getOrDefault("WAIT_SECONDS", "15")) * 1000);
        }
        call("logout", r -> Alveria.logout(r, "op"));
        // Kit.peer checks for exit status 0; an exception escaping main gives a non-zero status
        // instead.
        System.exit(0);
    }
}
