// Stand-in for the Bukkit API's CustomModelDataComponent: the custom model data of an item; only
// its colours, the one part the plug-in sets.
package org.bukkit.inventory.meta.components;

import java.util.List;

import org.bukkit.Color;

/** An item's custom model data, which item models can read. */
public interface CustomModelDataComponent {

    List<Color> getColors();

    void setColors(List<Color> colors);
}
