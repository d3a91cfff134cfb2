// Stand-in for the Bukkit API's Horse.
package org.bukkit.entity;

/** A horse. */
public interface Horse extends Mob {}
