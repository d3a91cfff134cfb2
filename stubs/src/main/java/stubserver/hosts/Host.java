// Stand-in hosts' shared part: each answers on this machine's loopback, where the outside addresses point.
package stubserver.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An HTTP server on loopback that answers one path with {@link #handle}; started by its subclass. */
abstract class Host {

    public final HttpServer http;

    /** Binds the port (0 picks a free one); nothing is answered until {@code http.start()}. */
    Host(int port, String path) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(path, this::handle);
    }

    abstract void handle(HttpExchange ex) throws IOException;

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }
}
