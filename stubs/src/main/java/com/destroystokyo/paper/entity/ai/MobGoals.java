// Stand-in for Paper's MobGoals: the goals each mob runs.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.entity.Mob;

/** Adds and removes mob goals. */
public interface MobGoals {

    /** Lower priority numbers come first. */
    <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal);

    <T extends Mob> void removeGoal(T mob, Goal<T> goal);

    /** Removes every goal, the mob's own included. */
    <T extends Mob> void removeAllGoals(T mob);
}
