// Stands in for the pack host (packs.host.example): stores packs by SHA-1 and serves them back.
package stubserver.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@code HEAD /packs/{hex}.zip}: 200 when stored, 404 when not. {@code GET}: the stored zip.
 * {@code PUT}: stores the body (201), 400 when its SHA-1 isn't {@code hex}, 413 over 95 MB.
 *
 * <p>Run with {@code java -cp <stubs jar> stubserver.hosts.PackHost <port>}, or in-process with
 * {@link #start(int)}. Listens on loopback only; packs are kept in memory.
 */
public final class PackHost extends Host {

    /** 95 MB, the most the host takes. */
    public static final long LIMIT = 95L * 1048576;

    /** How many packs were stored, for tests. */
    public final AtomicInteger uploads = new AtomicInteger();
    private final Map<String, byte[]> packs = new ConcurrentHashMap<>();

    private PackHost(int port) throws IOException {
        super(port, "/packs/");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8164;
        PackHost host = start(port);
        System.out.println("pack host on http://127.0.0.1:" + host.port());
    }

    /** Starts it on loopback; port 0 picks a free one. */
    public static PackHost start(int port) throws IOException {
        PackHost host = new PackHost(port);
        host.http.start();
        return host;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String hex = path.matches("/packs/[0-9a-f]{40}\\.zip") ? path.substring(7, 47) : null;
            byte[] zip = hex == null ? null : packs.get(hex);
            switch (ex.getRequestMethod()) {
                case "HEAD" -> ex.sendResponseHeaders(zip != null ? 200 : 404, -1);
                case "GET" -> {
                    if (zip == null) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    ex.getResponseHeaders().set("Content-Type", "application/zip");
                    ex.sendResponseHeaders(200, zip.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(zip);
                    }
                    System.out.println("served " + hex + " (" + zip.length + " bytes)");
                }
                case "PUT" -> {
                    // One byte past the limit is enough to know it's too big; the rest is drained.
                    InputStream in = ex.getRequestBody();
                    byte[] body = in.readNBytes((int) LIMIT + 1);
                    in.transferTo(OutputStream.nullOutputStream());
                    if (body.length > LIMIT) {
                        ex.sendResponseHeaders(413, -1);
                    } else if (hex == null || !hex.equals(sha1(body))) {
                        ex.sendResponseHeaders(400, -1);
                    } else {
                        boolean fresh = packs.putIfAbsent(hex, body) == null;
                        if (fresh) uploads.incrementAndGet();
                        System.out.println("stored " + hex + " (" + body.length + " bytes)");
                        ex.sendResponseHeaders(fresh ? 201 : 200, -1);
                    }
                }
                default -> ex.sendResponseHeaders(405, -1);
            }
        }
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
