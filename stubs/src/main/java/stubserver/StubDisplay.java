// Stand-in for a server's display entities: item and text displays, which only store what they
// are told to show.
package stubserver;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A display: no box, no physics; its settings are kept so they can be listed. */
abstract class StubDisplay extends BaseEntity implements Display {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1),
            new Quaternionf());
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private float viewRange = 1;

    StubDisplay(StubWorld world, EntityType type, Location at) {
        super(world, type, at, null);
    }

    @Override
    double width() {
        return 0;
    }

    @Override
    double height() {
        return 0;
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    @Override
    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    @Override
    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }

    @Override
    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    @Override
    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    public void setTeleportDuration(int ticks) {
        this.teleportDuration = ticks;
    }

    @Override
    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    @Override
    public Brightness getBrightness() {
        return brightness;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    @Override
    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float range) {
        this.viewRange = range;
    }

    /** An item display. */
    static final class Item extends StubDisplay implements ItemDisplay {
        private ItemStack item;
        private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

        Item(StubWorld world, Location at) {
            super(world, EntityType.ITEM_DISPLAY, at);
        }

        @Override
        public ItemStack getItemStack() {
            return item == null ? null : item.clone();
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? null : item.clone();
        }

        @Override
        public ItemDisplayTransform getItemDisplayTransform() {
            return transform;
        }

        @Override
        public void setItemDisplayTransform(ItemDisplayTransform transform) {
            this.transform = transform;
        }
    }

    /** A text display; the text is kept plain, with its font and colour. */
    static final class Text extends StubDisplay implements TextDisplay {
        String text = "";
        /** null for the default font. */
        String font;
        /** RGB, or null for the default colour. */
        Integer color;
        private byte opacity = -1;

        Text(StubWorld world, Location at) {
            super(world, EntityType.TEXT_DISPLAY, at);
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String text) {
            this.text = text == null ? "" : text;
            this.font = null;
            this.color = null;
        }

        @Override
        public Component text() {
            Component c = Component.text(text);
            if (font != null) c = c.font(Key.key(font));
            if (color != null) c = c.color(TextColor.color(color));
            return c;
        }

        @Override
        public void text(Component text) {
            this.text = text == null ? "" : plain(text);
            this.font = text == null || text.font() == null ? null : text.font().asString();
            this.color = text == null || text.color() == null ? null : text.color().value();
        }

        private static String plain(Component c) {
            StringBuilder s = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
            for (Component child : c.children()) s.append(plain(child));
            return s.toString();
        }

        @Override
        public void setLineWidth(int width) {}

        @Override
        public void setBackgroundColor(Color color) {}

        @Override
        public void setDefaultBackground(boolean defaultBackground) {}

        @Override
        public void setShadowed(boolean shadowed) {}

        @Override
        public void setSeeThrough(boolean seeThrough) {}

        @Override
        public byte getTextOpacity() {
            return opacity;
        }

        @Override
        public void setTextOpacity(byte opacity) {
            this.opacity = opacity;
        }
    }
}
