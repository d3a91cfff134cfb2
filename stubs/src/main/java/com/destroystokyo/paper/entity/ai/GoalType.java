// Stand-in for Paper's GoalType.
package com.destroystokyo.paper.entity.ai;

/** What a goal controls. */
public enum GoalType {
    MOVE,
    LOOK,
    JUMP,
    TARGET,
    UNKNOWN_BEHAVIOR
}
