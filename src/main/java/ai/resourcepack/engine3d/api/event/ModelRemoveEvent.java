/*
 * Event for a model instance being removed. It has no cancelled flag, so listeners can see the
 * removal but cannot stop it.
 */
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A {@link ModelInstance model} is being removed. */
public class ModelRemoveEvent extends ModelEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public ModelRemoveEvent(ModelInstance model) {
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
