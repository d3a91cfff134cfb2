// Stand-in for a server's console sender: messages to the console printed as plain text.
package stubserver;

import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** The console: an operator with no grants of its own; its messages print as they are, without colours. */
final class ConsoleSender implements ConsoleCommandSender {
    private final StubServer server;

    ConsoleSender(StubServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print(ChatColor.stripColor(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.host.hasPermission(true, Map.of(), name);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                server.print(StubServer.plain(components));
            }
        };
    }
}
