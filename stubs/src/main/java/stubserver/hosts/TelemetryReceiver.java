// Stands in for the telemetry endpoint (resourcepack.ai): takes heartbeats and prints them.
package stubserver.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@code POST} to any path: stores the body, prints it on one line and answers 204. Any other
 * method: 405.
 *
 * <p>Run with {@code java -cp <stubs jar> stubserver.hosts.TelemetryReceiver <port>}, or
 * in-process with {@link #start(int)}. Point the plug-in at it with
 * {@code -Dengine3d.telemetry.url=http://127.0.0.1:<port>/heartbeat}.
 */
public final class TelemetryReceiver extends Host {

    /** Every heartbeat body received, oldest first, for tests to poll. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private TelemetryReceiver(int port) throws IOException {
        super(port, "/");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8166;
        TelemetryReceiver receiver = start(port);
        System.out.println("telemetry receiver on http://127.0.0.1:" + receiver.port());
    }

    /** Starts it on loopback; port 0 picks a free one. */
    public static TelemetryReceiver start(int port) throws IOException {
        TelemetryReceiver receiver = new TelemetryReceiver(port);
        receiver.http.start();
        return receiver;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            // Line breaks are folded so that each heartbeat prints as exactly one line.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
            received.add(body);
            System.out.println("heartbeat " + ex.getRequestURI().getPath() + " " + body);
            ex.sendResponseHeaders(204, -1);
        }
    }
}
