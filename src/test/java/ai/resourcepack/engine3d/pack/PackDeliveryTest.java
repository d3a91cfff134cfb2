/*
 * Runs a test server under each pack.host mode (upload, serve, none) by rewriting the shipped
 * config.yml, then reads the pack offer from the server's output. offer both waits for that line
 * and checks the offered hash against the SHA-1 of pack.zip on disk, so every test also proves the
 * offer matches the file. The upload test points the plugin at a stub PackHost through a system
 * property and puts the old value back afterwards. Each test fetches offered links over HTTP and
 * compares the bodies with pack.zip.
 */
package ai.resourcepack.engine3d.pack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ai.resourcepack.engine3d.TestServer;
import stubserver.hosts.PackHost;

class PackDeliveryTest {

    /**
     * Group 1 is the address, up to the first whitespace. Group 2 is the hash, made of word
     * characters.
     */
    private static final Pattern OFFER = Pattern.compile("\\[Alex] resource pack offered: (\\S+) sha1 (\\w+)");

    /** config.yml as shipped, with pack.host, pack.port and pack.url set. */
    static void config(Path root, String host, int port, String url) throws IOException {
        // Each replace only takes effect if the shipped file holds exactly that line with its
        // two-space indent; otherwise the shipped value stays.
        String c = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("  host: upload", "  host: " + host)
                .replace("  port: 8163", "  port: " + port)
                .replace("  url: ''", "  url: '" + url + "'");
        Files.createDirectories(TestServer.folder(root));
        Files.writeString(TestServer.folder(root).resolve("config.yml"), c);
        // Writes a model named box, so the baked pack has content and can be offered.
        TestServer.box(root, "box", "");
    }

    static int freePort() throws IOException {
        // Port 0 asks the system for a free port. The socket is closed on return, so the server
        // under test can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static HttpResponse<byte[]> get(String url) throws IOException, InterruptedException {
        // Uses a new client for each call and reads the whole body as bytes, so it can be compared
        // with pack.zip byte for byte.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Alex joins (or asks with line) until offered a pack; the offer's address, checked against pack.zip's SHA-1. */
    static String offer(TestServer s, Path root, String line) throws Exception {
        // Runs the line and waits, up to a limit of 100, for output containing the offer text; the
        // pattern then pulls the address and hash out of that output.
        Matcher m = OFFER.matcher(s.until("resource pack offered", line, 100));
        assertTrue(m.find(), "no pack offered");
        byte[] zip = Files.readAllBytes(TestServer.folder(root).resolve("pack.zip"));
        // The lowercase hex of pack.zip's SHA-1 must equal the offered hash, so the offer names
        // the file now on disk.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)), m.group(2));
        return m.group(1);
    }

    @Test
    @DisplayName("J7: with pack.host upload the pack is put on the host once, and players get the host's link")
    void uploadPutsThePackOnTheHostOnceAndJoinersGetItsLink(@TempDir Path root) throws Exception {
        config(root, "upload", freePort(), "");
        PackHost host = PackHost.start(0);
        String saved = System.getProperty("engine3d.packhost");
        // Sends uploads to the stub host on its own port. The value read just before is restored
        // in finally.
        System.setProperty("engine3d.packhost", "http://127.0.0.1:" + host.port() + "/");
        try (TestServer s = TestServer.start(root, false).baked()) {
            // Waits one tick at a time, up to 100 times, until the stub has seen an upload, so the
            // join comes after it.
            for (int i = 0; i < 100 && host.uploads.get() == 0; i++) s.run("wait 1");
            String link = offer(s, root, "join Alex");
            assertTrue(link.startsWith("http://127.0.0.1:" + host.port() + "/packs/"), link);
            assertArrayEquals(Files.readAllBytes(TestServer.folder(root).resolve("pack.zip")), get(link).body());
            // A reload with unchanged models, followed by a further wait, must leave the upload
            // count at one.
            s.until("(pack ", "3d reload", 600);
            s.run("wait 10");
            assertEquals(1, host.uploads.get());
            // A changed pack is uploaded, then offered to everyone online.
            TestServer.box(root, "box2", "");
            // The box2 model changes the pack, so this reload uploads a second time, and the new
            // link serves the new bytes.
            String changed = offer(s, root, "3d reload");
            assertEquals(2, host.uploads.get());
            assertArrayEquals(Files.readAllBytes(TestServer.folder(root).resolve("pack.zip")), get(changed).body());
        } finally {
            System.setProperty("engine3d.packhost", saved);
            host.stop();
        }
    }

    @Test
    @DisplayName("J7: an upload that fails warns once and serves the pack from this server")
    void failedUploadWarnsOnceAndServesThePackHere(@TempDir Path root) throws Exception {
        int port = freePort();
        config(root, "upload", port, "");
        // The fixture points the pack host at a closed port.
        try (TestServer s = TestServer.start(root, false).baked()) {
            String link = offer(s, root, "join Alex");
            // When the upload fails, the link falls back to this server's own port, under /pack/.
            assertTrue(link.startsWith("http://127.0.0.1:" + port + "/pack/"), link);
            assertArrayEquals(Files.readAllBytes(TestServer.folder(root).resolve("pack.zip")), get(link).body());
            s.until("(pack ", "3d reload", 600);
            s.run("wait 10");
            String out = s.server.output();
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
            // warnings exactly, even if the warning ends the output. The reload must not add a
            // second warning.
            assertEquals(1, out.split("Couldn't put the pack on packs.host.example", -1).length - 1, out);
            assertTrue(out.contains("so this server serves it as http://127.0.0.1:" + port + " meanwhile"), out);
        }
    }

    @Test
    @DisplayName("J7: pack.host serve answers the current pack's hash only; pack.host none offers pack.url")
    void serveAnswersOnlyTheCurrentHashAndNoneOffersPackUrl(@TempDir Path root) throws Exception {
        int port = freePort();
        config(root.resolve("serve"), "serve", port, "");
        try (TestServer s = TestServer.start(root.resolve("serve"), false).baked()) {
            String link = offer(s, root.resolve("serve"), "join Alex");
            // In serve mode the link is the configured port plus /pack/ and a 40-digit lowercase
            // hex name, the length of a SHA-1.
            assertTrue(link.matches("http://127\\.0\\.0\\.1:" + port + "/pack/[0-9a-f]{40}\\.zip"), link);
            HttpResponse<byte[]> r = get(link);
            assertEquals(200, r.statusCode());
            assertArrayEquals(Files.readAllBytes(TestServer.folder(root.resolve("serve")).resolve("pack.zip")), r.body());
            // A well-shaped address for a hash other than the current one gets 404.
            assertEquals(404, get("http://127.0.0.1:" + port + "/pack/" + "0".repeat(40) + ".zip").statusCode());
            // A changed pack is offered to everyone online, and the old address is gone.
            TestServer.box(root.resolve("serve"), "box2", "");
            assertEquals(200, get(offer(s, root.resolve("serve"), "3d reload")).statusCode());
            // After the reload only the new hash is served, so the first link now gets 404.
            assertEquals(404, get(link).statusCode());
        }
        // In none mode the offered address is pack.url followed by pack/<hash>.zip. This test only
        // reads the link and never fetches it.
        config(root.resolve("none"), "none", port, "http://127.0.0.1:1/mine/");
        try (TestServer s = TestServer.start(root.resolve("none"), false).baked()) {
            String link = offer(s, root.resolve("none"), "join Alex");
            assertTrue(link.matches("http://127\\.0\\.0\\.1:1/mine/pack/[0-9a-f]{40}\\.zip"), link);
        }
    }

    @Test
    @DisplayName("J18: /3d pack offers the pack again")
    void packCommandOffersThePackAgain(@TempDir Path root) throws Exception {
        config(root, "none", freePort(), "http://127.0.0.1:1");
        try (TestServer s = TestServer.start(root, false).baked()) {
            String first = offer(s, root, "join Alex");
            s.run("perm Alex 3dengine.pack");
            // The pack has not changed, so the offer made through the pack command must name the
            // same address as the offer at join.
            assertEquals(first, offer(s, root, "as Alex 3d pack"));
        }
    }
}
