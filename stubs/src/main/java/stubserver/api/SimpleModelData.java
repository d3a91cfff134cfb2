// Stand-in for the server's implementation of the Bukkit API's CustomModelDataComponent: a list
// of colours.
package stubserver.api;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** Custom model data holding only colours. */
public class SimpleModelData implements CustomModelDataComponent {
    private List<Color> colors = List.of();

    @Override
    public List<Color> getColors() {
        return colors;
    }

    @Override
    public void setColors(List<Color> colors) {
        // Colours are immutable, so an unmodifiable copy of the list keeps this apart from the caller.
        this.colors = List.copyOf(colors);
    }
}
