// Stand-in for the Bukkit API's Server: what the plug-in asks of the server it runs on.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityFactory;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    String getVersion();

    /** The address the server was told to bind to; empty for every address. */
    String getIp();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    /** A plug-in's command by name or alias, or null. */
    PluginCommand getPluginCommand(String name);

    EntityFactory getEntityFactory();

    MobGoals getMobGoals();
}
