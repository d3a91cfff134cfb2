// Stand-in for the Bukkit API's ItemStack: a type and item meta (the plug-in never reads an amount).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import stubserver.api.SimpleItemMeta;

/** A stack of items. Its meta goes in and out as copies, as in Bukkit. */
public class ItemStack {
    private final Material type;
    /** null until meta is set, which is when {@link #hasItemMeta()} becomes true. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta, or new empty meta; changes count once it is set back. */
    public ItemMeta getItemMeta() {
        return meta == null ? new SimpleItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }
}
