// Stand-in for the Bukkit API's Attribute: the entity attributes the plug-in reads or sets.
package org.bukkit.attribute;

/** An attribute of a living entity. */
public enum Attribute {
    ATTACK_DAMAGE,
    FOLLOW_RANGE
}
