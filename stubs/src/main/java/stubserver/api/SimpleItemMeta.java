// Stand-in for the server's implementation of the Bukkit API's ItemMeta: plain fields, copied
// whole by clone.
package stubserver.api;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta in plain fields; ItemStack hands out and keeps clones of it. */
public class SimpleItemMeta implements ItemMeta {
    private String itemName;
    private List<String> lore;
    private NamespacedKey itemModel;
    private List<Color> colors = List.of();
    private MapDataContainer data = new MapDataContainer();

    @Override
    public void setItemName(String name) {
        itemName = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        SimpleModelData component = new SimpleModelData();
        component.setColors(colors);
        return component;
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        colors = List.copyOf(component.getColors());
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            // The other fields are immutable; the data container is not.
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
