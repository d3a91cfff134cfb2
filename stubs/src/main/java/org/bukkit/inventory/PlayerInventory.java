// Stand-in for the Bukkit API's PlayerInventory: the held item and adding items.
package org.bukkit.inventory;

import java.util.HashMap;

/** A player's inventory. */
public interface PlayerInventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    /** Puts the items in free slots; returns those that did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
