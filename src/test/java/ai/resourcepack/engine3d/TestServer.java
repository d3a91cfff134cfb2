package ai.resourcepack.engine3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The stand-in server with this build's plug-in loaded as a server loads it, in a folder of its
 * own. On Paper the plug-in's classes are the test's own, so a test can call Engine3D directly;
 * on Spigot they come from a class loader that hides Paper, so only console lines reach them.
 */
public final class TestServer implements AutoCloseable {
    public final Path root;
    public final StubServer server;

    static {
        // No test reaches outside this machine: the outside addresses point at a closed local port
        // unless a test points them at a stand-in.
        for (String key : new String[] {"engine3d.update.api", "engine3d.telemetry.url", "engine3d.packhost"})
            if (System.getProperty(key) == null) System.setProperty(key, "http://127.0.0.1:9/");
    }

    private TestServer(Path root, StubServer server) {
        this.root = root;
        this.server = server;
    }

    /** Starts a server in root; the data folder may be filled before, through {@link #folder}. */
    public static TestServer start(Path root, boolean spigot) {
        return new TestServer(root, StubServer.start(root, spigot ? Path.of("target/classes") : null, spigot));
    }

    /** plugins/3DEngine under a server root. */
    public static Path folder(Path root) {
        return root.resolve("plugins/3DEngine");
    }

    /** Runs a console line and returns what was printed meanwhile. */
    public String run(String line) {
        return server.run(line);
    }

    /** Runs console lines until the printed text holds what, waiting a tick between tries. */
    public String until(String what, String line, int ticks) {
        StringBuilder seen = new StringBuilder(line == null ? "" : run(line));
        for (int i = 0; i < ticks && !seen.toString().contains(what); i++) seen.append(run("wait 1"));
        return seen.toString();
    }

    /** Waits until the first bake, started once the server ticks, is done. */
    public TestServer baked() {
        until("(pack ", null, 600);
        return this;
    }

    public <T> T sync(Callable<T> code) {
        return server.sync(code);
    }

    /**
     * A unit cube model, 1 block tall, with the recipe given (may be empty), under models/.
     */
    public static void box(Path root, String name, String recipe) throws IOException {
        Path models = folder(root).resolve("models");
        Files.createDirectories(models);
        Files.writeString(models.resolve(name + ".obj"), """
                v -0.5 0 -0.5
                v 0.5 0 -0.5
                v 0.5 1 -0.5
                v -0.5 1 -0.5
                v -0.5 0 0.5
                v 0.5 0 0.5
                v 0.5 1 0.5
                v -0.5 1 0.5
                f 1 2 3 4
                f 5 8 7 6
                f 1 5 6 2
                f 2 6 7 3
                f 3 7 8 4
                f 5 1 4 8
                """);
        if (!recipe.isEmpty()) Files.writeString(models.resolve(name + ".yml"), recipe);
    }

    @Override
    public void close() {
        server.stop();
    }
}
