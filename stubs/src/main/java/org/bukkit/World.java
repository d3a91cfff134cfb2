// Stand-in for the Bukkit API's World: blocks, entities and time of one world.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world of blocks and entities. */
public interface World {

    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    /** Ticks since the world was made; advances once a tick. */
    long getGameTime();

    List<Player> getPlayers();

    List<Entity> getEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    /** Spawns an entity; function sets it up before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    /** The first block with a collision shape along the ray, or null. */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);
}
