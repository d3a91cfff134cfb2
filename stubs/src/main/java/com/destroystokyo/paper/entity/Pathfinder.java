// Stand-in for Paper's Pathfinder: a mob's navigation over the blocks.
package com.destroystokyo.paper.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Mob;

/** Finds paths for one mob and walks it along them. */
public interface Pathfinder {

    Mob getEntity();

    /** A path from the mob to the location, or null when none is found. */
    PathResult findPath(Location location);

    /** Finds a path and starts walking it; speed multiplies the mob's own. False when there is none. */
    boolean moveTo(Location location, double speed);

    void stopPathfinding();

    boolean hasPath();

    /** A found path: block positions from the mob to the end. */
    interface PathResult {

        List<Location> getPoints();

        int getNextPointIndex();

        Location getNextPoint();

        Location getFinalPoint();
    }
}
