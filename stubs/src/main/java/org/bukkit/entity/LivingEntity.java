// Stand-in for the Bukkit API's LivingEntity: eyes, line of sight, attributes and the
// invisibility and AI-related switches.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

/** A mob or a player. */
public interface LivingEntity extends Entity, ProjectileSource {

    Location getEyeLocation();

    /** The first block with a collision shape the entity looks at within maxDistance, or null. */
    Block getTargetBlockExact(int maxDistance);

    /** Where the gaze meets a block within maxDistance, with the face; null when nothing. */
    RayTraceResult rayTraceBlocks(double maxDistance);

    /** The attribute's instance, or null when this entity has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);

    boolean isInvisible();

    void setInvisible(boolean invisible);

    void setRemoveWhenFarAway(boolean remove);

    void setCollidable(boolean collidable);
}
