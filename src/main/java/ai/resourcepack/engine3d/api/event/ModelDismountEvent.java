/*
 * Event for a rider leaving a seat on a model instance. The constructor decides whether the event
 * may be cancelled at all.
 */
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A rider is leaving a {@link ModelInstance model}'s seat. */
public class ModelDismountEvent extends ModelEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity rider;
    private final String seat;
    /**
     * Fixed at construction, it gates every later setCancelled call.
     */
    private final boolean cancellable;
    private boolean cancelled;

    public ModelDismountEvent(ModelInstance model, Entity rider, String seat, boolean cancellable) {
        super(model);
        this.rider = rider;
        this.seat = seat;
        this.cancellable = cancellable;
    }

    public Entity getRider() {
        return rider;
    }

    public String getSeat() {
        return seat;
    }

    /** Whether this dismount can be cancelled. */
    public boolean isCancellable() {
        return cancellable;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Cancellation sticks only when the event is cancellable. With cancellable false,
        // setCancelled(true) leaves cancelled false, so no listener can block that dismount.
        this.cancelled = cancel && cancellable;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
