// Stand-in for the Bukkit API's ProjectileSource.
package org.bukkit.projectiles;

/** Something that can shoot projectiles. */
public interface ProjectileSource {}
