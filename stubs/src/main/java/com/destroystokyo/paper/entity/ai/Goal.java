// Stand-in for Paper's Goal: one behaviour of a mob, ticked while it is active.
package com.destroystokyo.paper.entity.ai;

import java.util.EnumSet;

import org.bukkit.entity.Mob;

/** A mob behaviour. */
public interface Goal<T extends Mob> {

    /** Asked each tick while the goal is not running. */
    boolean shouldActivate();

    /** Asked each tick while it runs; false stops it. */
    default boolean shouldStayActive() {
        return shouldActivate();
    }

    default void start() {}

    default void stop() {}

    default void tick() {}

    GoalKey<T> getKey();

    EnumSet<GoalType> getTypes();
}
