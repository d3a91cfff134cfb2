// Stand-in for the Bukkit API's CommandSender (with its Spigot chat-component part).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;

/** Someone who runs commands and reads messages: the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    Server getServer();

    boolean hasPermission(String name);

    boolean isOp();

    Spigot spigot();

    /** Chat-component messages; the server's senders override these. */
    class Spigot {
        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] {component});
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
