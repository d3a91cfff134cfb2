// Stand-in for the Bukkit API's ItemMeta: an item's name, lore, item model, custom model data and
// persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** The data on an item stack beyond its type and amount. */
public interface ItemMeta extends Cloneable {

    void setItemName(String name);

    void setLore(List<String> lore);

    NamespacedKey getItemModel();

    /** The model the client draws the item with; null for the item type's own. */
    void setItemModel(NamespacedKey itemModel);

    /** A copy of the item's custom model data; changes count once it is set back. */
    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
