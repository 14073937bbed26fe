/*
 * Stand-in server, not part of the app: one small JDK-only HTTP server on 127.0.0.1 that plays
 * every remote service the app talks to on this machine (the string settings in
 * src/main/res/values/settings.xml point at it). It answers only from what was sent or registered
 * to it, never with canned data:
 *   /api/      the maker's backend (Backend)
 *   /graph/    the Facebook Graph subset and the account signed in on this device (Graph)
 *   /applink/  recommended-app menu items (AppLink)
 *   /asuiro/   menu ads, their impressions, clicks and purchase logs (ASuiro)
 *   /pages/    the help, FAQ and column pages (Pages)
 * Start it alone with `java -cp target/classes server.StubServer [port]`; tests and the README's
 * start command run it in their own process through start() and stop().
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int DEFAULT_PORT = 18080;

    private static HttpServer http;
    private static ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("stand-in server listening on http://127.0.0.1:" + port + "/");
    }

    public static synchronized void start() throws IOException {
        start(DEFAULT_PORT);
    }

    /** Starts with empty state; a second start while running does nothing. */
    public static synchronized void start(int port) throws IOException {
        if (http != null) {
            return;
        }
        reset();
        listen(port);
    }

    /** Listens again after stop(), keeping what was sent or registered: a server back from an outage. */
    public static synchronized void restart() throws IOException {
        if (http == null) {
            listen(DEFAULT_PORT);
        }
    }

    private static void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", new Backend());
        http.createContext("/graph/", new Graph());
        http.createContext("/applink/", new AppLink());
        http.createContext("/asuiro/", new ASuiro());
        http.createContext("/pages/", new Pages());
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** Forgets everything sent or registered. */
    public static synchronized void reset() {
        Backend.reset();
        Graph.reset();
        AppLink.reset();
        ASuiro.reset();
    }
}
