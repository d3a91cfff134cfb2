// Stand-in for the Bukkit API's Player: chat, input, inventory, per-player visibility and
// resource packs.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A connected player. */
public interface Player extends LivingEntity {

    boolean isOnline();

    void setOp(boolean op);

    GameMode getGameMode();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isSprinting();

    /** The movement keys the player holds now. */
    Input getCurrentInput();

    PlayerInventory getInventory();

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    /** Offers a resource pack; hash is its SHA-1, prompt may be null. */
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
}
