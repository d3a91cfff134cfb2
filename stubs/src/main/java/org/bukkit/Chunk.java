// Stand-in for the Bukkit API's Chunk: a 16x16 column of a world.
package org.bukkit;

/** A chunk, by its chunk coordinates. */
public interface Chunk {

    int getX();

    int getZ();

    World getWorld();
}
