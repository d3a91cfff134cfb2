/*
 * Event for a spawned model instance. It has no cancelled flag, so listeners can only react to the
 * spawn.
 */
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A {@link ModelInstance model} was spawned. */
public class ModelSpawnEvent extends ModelEvent {

    /**
     * Static, so getHandlers and getHandlerList return the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public ModelSpawnEvent(ModelInstance model) {
        super(model);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
