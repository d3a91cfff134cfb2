// Stand-in for the Bukkit API's Wolf.
package org.bukkit.entity;

/** A wolf. */
public interface Wolf extends Mob {}
