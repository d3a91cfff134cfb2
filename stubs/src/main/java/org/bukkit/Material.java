// Stand-in for the Bukkit API's Material: the block and item types the plug-in names, plus the
// few a flat test world and path-finding tests need.
package org.bukkit;

import java.util.Locale;

/** A block or item type. */
public enum Material {
    AIR(true, false),
    STONE(true, true),
    GRASS_BLOCK(true, true),
    DIRT(true, true),
    BARRIER(true, true),
    OAK_SLAB(true, true),
    // Blocks a body walks through, and liquids.
    SHORT_GRASS(true, false),
    TORCH(true, false),
    WATER(true, false),
    LAVA(true, false),
    // Items only.
    PAPER(false, false);

    private final boolean block;
    private final boolean solid;

    Material(boolean block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public boolean isBlock() {
        return block;
    }

    /** True for blocks with a collision box; grass, torches and liquids are not solid. */
    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** The material by name, as in "stone", "STONE" or "minecraft:stone"; null when unknown. */
    public static Material matchMaterial(String name) {
        String plain = name.startsWith(NamespacedKey.MINECRAFT + ":") ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        plain = plain.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) if (m.name().equals(plain)) return m;
        return null;
    }
}
