/*
 * Test helpers around the SDK. call finds a static Alveria method by name, prepends a fresh Result
 * and "op", and waits up to 20 seconds. fails turns a failed call into its int code. One proxy
 * appends each callback to seen as name plus first argument, and await consumes those entries. as
 * switches users by writing tokens to Redis. redis and peer shell out to redis-cli and to Example.
 */
package alveria;

import static org.junit.jupiter.api.Assertions.*;

import branovo.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;

/** Test helpers: API calls by name, a listener that records events, Redis (where tokens are written), a peer process. */
class Kit {
    static final String ADDR = System.getenv().getOrDefault("REDIS_ADDR", "127.0.0.1:6379");
    /**
     * Callbacks append while await iterates; copy-on-write iteration sees a snapshot and never
     * throws ConcurrentModificationException.
     */
    static final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Implements the second interface of each class declared in Branovo; a nested class with fewer
     * than two interfaces makes this throw.
     */
    static final Object listener = Proxy.newProxyInstance(Kit.class.getClassLoader(), Arrays.stream(Branovo.class.getDeclaredClasses())
        .map(c -> c.getInterfaces()[1]).toArray(Class[]::new), (p, m, a) -> {
            // Only the first argument is kept, so onConnectFailed records just its code;
            // no-argument callbacks still end in a space, which await's prefix match needs.
            seen.add(m.getName() + " " + (a == null ? "" : a[0]));
            return null;
        });

    static class Result extends CompletableFuture<String> implements Base, SendMsgCallBack {
        /**
         * The message is the bare code, which fails parses back to an int.
         */
        public void onError(int code, String msg) { completeExceptionally(new Exception("" + code)); }
        public void onSuccess(String data) { complete(data); }
        public void onProgress(long p) {}
    }

    /**
     * Lets JSON be written with single quotes: {'a':'b'} becomes {"a":"b"}; every apostrophe is
     * replaced.
     */
    static String j(String singleQuoted) { return singleQuoted.replace('\'', '"'); }

    static String call(String method, Object... args) throws Exception {
        List<Object> all = new ArrayList<>(List.of(new Result(), "op"));
        all.addAll(List.of(args));
        // The first public method with that name is taken, with no check on overloads; no match
        // throws NoSuchElementException.
        Arrays.stream(Alveria.class.getMethods()).filter(m -> m.getName().equals(method)).findFirst().get().invoke(null, all.toArray());
        return ((Result) all.get(0)).get(20, TimeUnit.SECONDS);
    }

    static int fails(String method, Object... args) {
        // The test fails unless the call ends in ExecutionException; its cause carries the code
        // set in Result.onError.
        return Integer.parseInt(assertThrows(ExecutionException.class, () -> call(method, args)).getCause().getMessage());
    }

    static String redis(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("redis-cli", "-u", "redis://" + ADDR));
        cmd.addAll(List.of(args));
        // Returns trimmed stdout, read until redis-cli closes it; the exit status is not checked.
        return new String(new ProcessBuilder(cmd).start().getInputStream().readAllBytes()).trim();
    }

    static void init(String dataDir) throws Exception {
        Alveria.initSDK((OnConnListener) listener, "op", j("{'apiAddr':'" + ADDR + "','dataDir':'" + dataDir + "','platform':1}"));
        for (Method m : Alveria.class.getMethods()) {
            // Hands the one recording proxy to every method named like setXListener, e.g.
            // setAdvancedMsgListener.
            if (m.getName().matches("set\\w*Listener\\w*")) m.invoke(null, listener);
        }
    }

    static void as(String user) throws Exception {
        // A status of 3 means a session must be logged out before the next login.
        if (Alveria.getLoginStatus() == 3) call("logout");
        // login succeeds only with the token stored here, "t" plus the user ID.
        redis("SET", "token:" + user, "t" + user);
        call("login", user, "t" + user);
        // Cleared after login so await sees only events of the new session.
        seen.clear();
    }

    /**
     * The child logs in with token "t" plus user, so that user must already have gone through as;
     * it inherits the library path, uses ALVERIA_CP as classpath and waits 2 seconds.
     */
    static int peer(String user, String to) throws Exception {
        ProcessBuilder b = new ProcessBuilder("java", "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getenv("ALVERIA_CP"), "example/Example.java", user, "t" + user, to);
        b.environment().put("WAIT_SECONDS", "2");
        return b.start().waitFor();
    }

    static String await(String event) throws Exception {
        // Polls up to 150 times at 100 ms, about 15 seconds; removing the match lets the same
        // event be awaited again, and the payload after the name is returned.
        for (int i = 0; i < 150; i++, Thread.sleep(100)) {
            for (String e : seen) {
                if (e.startsWith(event + " ") && seen.remove(e)) return e.substring(event.length() + 1);
            }
        }
        throw new AssertionError("no " + event + " in " + seen);
    }
}
