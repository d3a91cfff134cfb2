// Stand-in for the Bukkit API's EntitySnapshot.
package org.bukkit.entity;

import org.bukkit.Location;

/** An entity's data, not yet in a world. */
public interface EntitySnapshot {

    EntityType getEntityType();

    /** Spawns an entity with this data at the location. */
    Entity createEntity(Location location);
}
