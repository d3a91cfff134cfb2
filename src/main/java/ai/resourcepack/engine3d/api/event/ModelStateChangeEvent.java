package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A {@link ModelInstance model} settled into another state. */
public class ModelStateChangeEvent extends ModelEvent {

    /**
     * Not Cancellable and fired after the switch, so listeners can react to the new state but
     * cannot undo it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String from;
    private final String to;

    public ModelStateChangeEvent(ModelInstance model, String from, String to) {
        super(model);
        this.from = from;
        this.to = to;
    }

    /** The state that was left. */
    public String getFrom() {
        return from;
    }

    /** The state now playing. */
    public String getTo() {
        return to;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
