// Stand-in for the Bukkit API's EquipmentSlot: the two hand slots.
package org.bukkit.inventory;

/** A slot an entity holds or wears an item in. */
public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
