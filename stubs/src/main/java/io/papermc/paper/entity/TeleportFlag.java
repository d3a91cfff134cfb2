// Stand-in for Paper's TeleportFlag.
package io.papermc.paper.entity;

/** Changes what a teleport keeps. */
public interface TeleportFlag {

    /** What of the entity's state survives the teleport. */
    enum EntityState implements TeleportFlag {
        /** The passengers stay on and come along; without it, an entity with passengers won't teleport. */
        RETAIN_PASSENGERS,
        /** The entity stays on its vehicle. */
        RETAIN_VEHICLE
    }
}
