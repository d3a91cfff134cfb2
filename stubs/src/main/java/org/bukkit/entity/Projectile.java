// Stand-in for the Bukkit API's Projectile.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** Something shot, with who shot it. */
public interface Projectile extends Entity {

    ProjectileSource getShooter();

    void setShooter(ProjectileSource source);
}
