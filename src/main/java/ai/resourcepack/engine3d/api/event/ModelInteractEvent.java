/*
 * Cancellable event for a player interacting with a model instance, recording the player and the
 * equipment slot of the hand used.
 */
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

/** A player interacted with a {@link ModelInstance model}. */
public class ModelInteractEvent extends ModelEvent implements Cancellable {

    /**
     * Static handler list, returned by getHandlerList, which Bukkit uses to register listeners for
     * this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * Which hand the interaction came from, given as an EquipmentSlot.
     */
    private final EquipmentSlot hand;
    private boolean cancelled;

    public ModelInteractEvent(ModelInstance model, Player player, EquipmentSlot hand) {
        super(model);
        this.player = player;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
