/*
 * Cancellable event raised before a rider takes a named seat on a model instance. Unlike the
 * dismount event, setCancelled always takes effect.
 */
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A rider is about to take a {@link ModelInstance model}'s seat. */
public class ModelMountEvent extends ModelEvent implements Cancellable {

    /**
     * Static, so getHandlers and getHandlerList hand back one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity rider;
    private final String seat;
    private boolean cancelled;

    public ModelMountEvent(ModelInstance model, Entity rider, String seat) {
        super(model);
        this.rider = rider;
        this.seat = seat;
    }

    public Entity getRider() {
        return rider;
    }

    public String getSeat() {
        return seat;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Nothing gates this, so any listener can block the mount.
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
