// Stand-in for the Bukkit API's ItemDisplay.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A display that draws an item. */
public interface ItemDisplay extends Display {

    ItemStack getItemStack();

    void setItemStack(ItemStack item);

    ItemDisplayTransform getItemDisplayTransform();

    void setItemDisplayTransform(ItemDisplayTransform transform);

    /** How the item is posed, as in a hand, on the head, in a frame, or as is. */
    enum ItemDisplayTransform {
        NONE,
        THIRDPERSON_LEFTHAND,
        THIRDPERSON_RIGHTHAND,
        FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND,
        HEAD,
        GUI,
        GROUND,
        FIXED
    }
}
