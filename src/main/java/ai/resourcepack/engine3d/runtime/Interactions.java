/*
 * Turns player actions on model entities and on model solid blocks into engine events.
 * Right-clicks go through clicked, which drops repeats within one game tick, fires
 * ModelInteractEvent and may seat the player. Hits go through hit, which fires ModelDamageEvent
 * with the player's attack damage, or for other damagers the event's own damage. When the platform
 * reports swings itself, its callback handles player hits and onDamage skips player damagers so no
 * hit is counted twice. Dismounts and quits are passed on to the instance's leaving and dismount.
 */
package ai.resourcepack.engine3d.runtime;

import ai.resourcepack.engine3d.api.event.ModelDamageEvent;
import ai.resourcepack.engine3d.api.event.ModelInteractEvent;
import ai.resourcepack.engine3d.runtime.platform.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

final class Interactions implements Listener {
    private final Engine engine;
    /** at most one click per player per tick. */
    private final Map<UUID, Long> lastClick = new HashMap<>();
    /** true when the platform reports swings at models itself; player damage events are then ignored. */
    private final boolean swings;

    Interactions(Engine engine, Plugin plugin) {
        this.engine = engine;
        // The callback claims a swing only when the entity belongs to a model. The swinging player
        // is both damager and player.
        swings = Platform.CURRENT.listenForSwings(plugin, (player, attacked) -> {
            Instance model = engine.owner(attacked);
            if (model == null) return false;
            hit(model, player, player, attack(player));
            return true;
        });
    }

    private void clicked(Player p, Instance model, EquipmentSlot hand) {
        long now = p.getWorld().getGameTime();
        // The current tick is always recorded, and a second click in that same tick is dropped.
        Long last = lastClick.put(p.getUniqueId(), now);
        if (last != null && last == now) return;
        // If the interact event is cancelled, nothing further happens.
        if (!engine.call(new ModelInteractEvent(model, p, hand))) return;
        // plain clicks ride; sneaking clicks don't
        if (!p.isSneaking() && !model.model.spec.seats.isEmpty() && p.hasPermission("3dengine.ride")) model.mount(p, null);
    }

    private void hit(Instance model, Entity damager, Player player, double damage) {
        engine.callEvent(new ModelDamageEvent(model, damager, player, damage));
    }

    /** interact is fired for the main hand and the off hand; the click is handled once. */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEntityEvent e) {
        Instance model = engine.owner(e.getRightClicked());
        if (model == null) return;
        // Both hands are cancelled so no vanilla interaction happens, but only the main hand is
        // handled.
        e.setCancelled(true);
        if (e.getHand() == EquipmentSlot.HAND) clicked(e.getPlayer(), model, e.getHand());
    }

    /** a click aimed at the solid volume we put in the world, same as one at the model. */
    @EventHandler(priority = EventPriority.LOW)
    public void onBlock(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        // Physical actions, such as stepping on a block, are ignored.
        if (b == null || e.getAction() == Action.PHYSICAL) return;
        Instance model = engine.solidOwner(b);
        if (model == null) return;
        e.setCancelled(true);
        // Left-clicking a model's solid block counts as a hit; a right-click counts only for the
        // main hand.
        if (e.getAction() == Action.LEFT_CLICK_BLOCK) hit(model, e.getPlayer(), e.getPlayer(), attack(e.getPlayer()));
        else if (e.getHand() == EquipmentSlot.HAND) clicked(e.getPlayer(), model, EquipmentSlot.HAND);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onBreak(BlockBreakEvent e) {
        // blocks of a model's solid volume can't be broken
        if (engine.solidOwner(e.getBlock()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDamage(EntityDamageByEntityEvent e) {
        // Non-player damagers, such as projectiles, are still handled below even when swings is
        // true.
        if (swings && e.getDamager() instanceof Player) return;
        Instance model = engine.owner(e.getEntity());
        if (model == null) return;
        e.setCancelled(true);
        if (e.getDamager() instanceof Player p) {
            hit(model, p, p, attack(p));
            return;
        }
        Player shooter = null;
        // A projectile shot by a player credits that player. Any other damager gets a null player
        // and the event's damage.
        if (e.getDamager() instanceof Projectile pr) {
            if (pr.getShooter() instanceof Player shooterPlayer) shooter = shooterPlayer;
        }
        hit(model, e.getDamager(), shooter, e.getDamage());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDismount(EntityDismountEvent e) {
        Instance model = engine.owner(e.getDismounted());
        // Dismounts that happen while the platform is reseating are left alone.
        if (model == null || Platform.CURRENT.reseating()) return;
        // leaving decides whether the rider must stay, and the event is cancelled only then.
        if (model.leaving(e.getEntity(), Platform.CURRENT.cancellable(e))) e.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Dropping the entry stops lastClick from keeping players who have left.
        lastClick.remove(e.getPlayer().getUniqueId());
        Entity vehicle = e.getPlayer().getVehicle();
        Instance model = vehicle == null ? null : engine.owner(vehicle);
        if (model != null) model.dismount(e.getPlayer());
    }

    private static double attack(Player p) {
        AttributeInstance a = p.getAttribute(Attribute.ATTACK_DAMAGE);
        // A player with no attack attribute hits for 1.
        return a == null ? 1 : a.getValue();
    }
}
