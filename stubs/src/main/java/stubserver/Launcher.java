// Stand-in for a server's launcher: main of the runnable stand-in server jar.
package stubserver;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * {@code java -jar server-stubs-1.0-server.jar <plugin.jar> [--spigot]}, run in the server
 * folder: starts the server with the plug-in, then runs console lines from standard input until
 * {@code stop} or the end of input.
 */
public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws IOException {
        String plugin = null;
        boolean spigot = false;
        for (String a : args) {
            if (a.equals("--spigot")) spigot = true;
            else if (plugin == null) plugin = a;
            else plugin = "";
        }
        if (plugin == null || plugin.isEmpty()) {
            System.err.println("Usage: java [-Dprop=...] -jar server-stubs-1.0-server.jar <plugin.jar> [--spigot]");
            System.exit(2);
        }
        // The console shows what plug-ins print whatever the platform's default charset is.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StubServer server = StubServer.start(Path.of("").toAbsolutePath(), Path.of(plugin), spigot);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            server.print("> " + line.strip());
            server.run(line);
        }
        server.stop();
        // Threads a plug-in left behind don't keep a stopped server alive.
        System.exit(0);
    }
}
