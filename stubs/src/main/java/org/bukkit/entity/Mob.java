// Stand-in for the Bukkit API's Mob (with Paper's pathfinder).
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

/** A living entity with AI. */
public interface Mob extends LivingEntity {

    /** False turns the mob's own AI off; it still falls and is pushed by its velocity. */
    void setAware(boolean aware);

    boolean isAware();

    /** Paper: the mob's navigation. */
    Pathfinder getPathfinder();
}
