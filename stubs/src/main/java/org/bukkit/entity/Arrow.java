// Stand-in for the Bukkit API's Arrow.
package org.bukkit.entity;

/** An arrow. */
public interface Arrow extends Projectile {}
