package ai.resourcepack.engine3d.pack;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The embedded HTTP host for the finished pack: serves the current pack under
 *  a path derived from its hash, with swappable contents. */
public final class PackServer {
    private final HttpServer http;
    private final ExecutorService threads;
    private volatile PackBuilder.Pack pack;

    public PackServer(String bind, int port) throws IOException {
        // An empty bind address listens on all local interfaces.
        http = HttpServer.create(bind.isEmpty() ? new InetSocketAddress(port)
            : new InetSocketAddress(bind, port), 0);
        // Two daemon threads: at most two downloads run at once, and the server never holds the
        // JVM open.
        http.setExecutor(threads = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "3DEngine pack server");
            thread.setDaemon(true);
            return thread;
        }));
        // only the current hash resolves: a new hash is a new URL, so stale clients can't get old bytes
        http.createContext("/pack/", exchange -> {
            // Read once, so the path check and the body use the same pack even if serve() swaps it
            // mid-request.
            PackBuilder.Pack current = pack;
            String request = exchange.getRequestURI().getPath();
            if (current == null || !request.equals("/pack/" + current.hex() + ".zip")) {
                // -1 sends no response body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, current.zip().length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(current.zip());
            }
        });
        http.start();
    }

    public void serve(PackBuilder.Pack built) {
        // From now on the previous hash URL answers 404.
        pack = built;
    }

    public void stop() {
        // A delay of 0 stops without waiting for downloads still in progress.
        http.stop(0);
        threads.shutdown();
    }
}
