// Stand-in for the Bukkit API's EntityDismountEvent (with Paper's isCancellable).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity is leaving the vehicle it rides; cancelled, it stays on. */
public class EntityDismountEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity dismounted;
    private final boolean cancellable;
    private boolean cancelled;

    public EntityDismountEvent(Entity what, Entity dismounted) {
        this(what, dismounted, true);
    }

    /** Paper: a dismount the server must do anyway (the vehicle is removed, the rider quits) can't be cancelled. */
    public EntityDismountEvent(Entity what, Entity dismounted, boolean isCancellable) {
        super(what);
        this.dismounted = dismounted;
        this.cancellable = isCancellable;
    }

    public Entity getDismounted() {
        return dismounted;
    }

    public boolean isCancellable() {
        return cancellable;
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
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
