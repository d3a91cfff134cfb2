/*
 * Bukkit event fired when a model instance takes damage. It carries the striking entity and the
 * responsible player, either of which may be null, plus the damage amount. A listener can cancel
 * it by setting the cancelled flag.
 */
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A {@link ModelInstance model} is being damaged. */
public class ModelDamageEvent extends ModelEvent implements Cancellable {

    /**
     * One handler list serves every instance of this event. Bukkit finds it through the static
     * getHandlerList, so both accessors return the same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity damager;
    private final Player player;
    private final double damage;
    /**
     * Starts false, and only setCancelled changes it.
     */
    private boolean cancelled;

    public ModelDamageEvent(ModelInstance model, @Nullable Entity damager,
                            @Nullable Player player, double damage) {
        super(model);
        this.damager = damager;
        this.player = player;
        this.damage = damage;
    }

    /** What struck, if known. */
    @Nullable
    public Entity getDamager() { return damager; }

    /** The player responsible, if any. */
    @Nullable
    public Player getPlayer() { return player; }

    public double getDamage() { return damage; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
