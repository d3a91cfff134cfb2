// Stand-in for the Bukkit API's EntityFactory: entity snapshots from SNBT text.
package org.bukkit.entity;

/** Makes entity snapshots from text. */
public interface EntityFactory {

    /** Reads an entity from SNBT such as {id:"minecraft:text_display",text:{...}}. */
    EntitySnapshot createEntitySnapshot(String input);
}
