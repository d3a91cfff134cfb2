package ai.resourcepack.engine3d.libs.common.host;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Puts a pack on the pack host, keyed by its SHA-1 in hex, and names the address players
 * download it from.
 *
 * <p>The host's side of it: {@code HEAD {base}/packs/{hex}.zip} answers 200 when the pack is
 * there and 404 when it isn't; {@code PUT} on the same address with the zip as body answers 200
 * or 201 once it is stored, and 413 when the pack is too big.
 */
public final class PackUploader {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /** A pack can be close to 95 MB, so the upload itself gets longer than the other requests. */
    private static final Duration UPLOAD_TIMEOUT = Duration.ofMinutes(5);

    private final String base;
    private final String userAgent;
    private final HttpClient http;

    public PackUploader(String baseUrl, String userAgent) {
        // Trailing slashes are dropped, so the links never hold "//".
        this.base = baseUrl.replaceAll("/+$", "");
        this.userAgent = userAgent;
        this.http = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Returns once the pack with this hash is on the host, uploading it first when it isn't.
     *
     * @param what names the pack in the exception's message
     * @throws IOException when the host can't be reached or refuses the pack
     */
    public void ensure(String hex, byte[] zip, String what) throws IOException, InterruptedException {
        URI uri = URI.create(linkFor(hex));
        // The pack is stored under its own hash, so one that is already there is never sent again.
        int there = status(HttpRequest.newBuilder(uri)
                .header("User-Agent", userAgent)
                .timeout(TIMEOUT)
                .method("HEAD", HttpRequest.BodyPublishers.noBody())
                .build(), what);
        if (there == 200) return;
        if (there != 404) throw new IOException("the host answered " + there + " when asked for " + what);

        int stored = status(HttpRequest.newBuilder(uri)
                .header("User-Agent", userAgent)
                .header("Content-Type", "application/zip")
                .timeout(UPLOAD_TIMEOUT)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(zip))
                .build(), what);
        if (stored == 200 || stored == 201) return;
        if (stored == 413) throw new IOException(what + " is too big for the host (413)");
        throw new IOException("the host answered " + stored + " to the upload of " + what);
    }

    /** The address players download the pack with this hash from. */
    public String linkFor(String hex) {
        return base + "/packs/" + hex + ".zip";
    }

    /** Sends the request and returns the status; an I/O failure names the pack. */
    private int status(HttpRequest req, String what) throws IOException, InterruptedException {
        try {
            return http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException e) {
            // A refused connection often has no message at all, so the exception's class stands
            // in for it.
            String why = e.getMessage() == null || e.getMessage().isBlank()
                    ? e.getClass().getSimpleName() : e.getMessage();
            throw new IOException("couldn't reach the host with " + what + ": " + why, e);
        }
    }
}
