// Stand-in for the Bukkit API's EntityType: the entity types the plug-in and the stand-in
// server spawn.
package org.bukkit.entity;

/** A kind of entity, with the interface its entities implement. */
public enum EntityType {
    PLAYER(Player.class),
    ITEM_DISPLAY(ItemDisplay.class),
    TEXT_DISPLAY(TextDisplay.class),
    INTERACTION(Interaction.class),
    WOLF(Wolf.class),
    HORSE(Horse.class),
    ARROW(Arrow.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }
}
