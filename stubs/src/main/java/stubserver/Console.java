// Stand-in for a server's console: plug-in commands as the console, and the lines that play the
// players' and the world's part (join, click, setblock, wait, ...).
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Reads console lines; everything here runs on the server thread. */
final class Console {
    /** How far a player reaches to click or hit. */
    private static final double REACH = 5;
    private static final String HELP = String.join("\n",
            "Console lines:",
            "  <command> [args]                   a plug-in command, run as the console (e.g. 3d list)",
            "  join <name> [op] | quit <name>     a player joins or leaves",
            "  perm <name> <permission> [true|false]   grant or deny a permission",
            "  as <name> <command>                run a command as that player (also: as <name> tab <command>)",
            "  tab <command>                      tab completions of a command line, as the console",
            "  tp <name> <x> <y> <z> [yaw] [pitch]",
            "  click <name> | hit <name>          right-click or attack what the player looks at",
            "  sneak <name> on|off                sneaking also gets off a vehicle",
            "  input <name> [forward] [backward] [left] [right] [jump] [sprint]",
            "  setblock <x> <y> <z> <material>",
            "  unload <chunkX> <chunkZ> | load <chunkX> <chunkZ>",
            "  wait <ticks> | entities | reload | stop");

    private final StubServer server;

    Console(StubServer server) {
        this.server = server;
    }

    /** Runs a line; done completes when it is over (for wait, after the ticks). */
    void handle(String raw, CompletableFuture<Void> done) {
        boolean later = false;
        try {
            later = line(raw.stripLeading().replaceAll("[\\r\\n]+$", ""), done);
        } catch (NumberFormatException e) {
            server.print("Not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            server.print("Error: " + StubServer.trace(e));
        } finally {
            if (!later) done.complete(null);
        }
    }

    /** True when done is completed later. */
    private boolean line(String line, CompletableFuture<Void> done) {
        String[] w = line.strip().split("\\s+");
        if (w[0].isEmpty()) return false;
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "help" -> server.print(HELP);
            case "join" -> {
                if (need(w, 2, "join <name> [op]")) server.joinNow(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            }
            case "quit" -> {
                StubPlayer p = need(w, 2, "quit <name>") ? player(w[1]) : null;
                if (p != null) server.quit(p);
            }
            case "perm" -> {
                StubPlayer p = need(w, 3, "perm <name> <permission> [true|false]") ? player(w[1]) : null;
                if (p != null) {
                    boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                    p.grants.put(w[2], value);
                    server.print(p.getName() + ": " + w[2] + " = " + value);
                }
            }
            case "as" -> {
                String[] parts = line.split("\\s+", 3);
                StubPlayer p = need(w, 3, "as <name> <command>") ? player(parts[1]) : null;
                if (p != null) {
                    if (parts[2].startsWith("tab ")) tab(p, parts[2].substring(4));
                    else if (!command(p, parts[2])) p.sendMessage("Unknown command. Type \"/help\" for help.");
                }
            }
            case "tab" -> tab(server.console, line.length() > 4 ? line.substring(4) : "");
            case "tp" -> {
                StubPlayer p = need(w, 5, "tp <name> <x> <y> <z> [yaw] [pitch]") ? player(w[1]) : null;
                if (p != null) {
                    Location to = new Location(server.world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                            w.length > 5 ? Float.parseFloat(w[5]) : p.yaw, w.length > 6 ? Float.parseFloat(w[6]) : p.pitch);
                    boolean moved = p.teleport(to);
                    server.print(moved ? String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f (yaw %.1f, pitch %.1f)",
                            p.getName(), to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch()) : "Could not teleport " + p.getName());
                }
            }
            case "click" -> {
                StubPlayer p = need(w, 2, "click <name>") ? player(w[1]) : null;
                if (p != null) click(p);
            }
            case "hit" -> {
                StubPlayer p = need(w, 2, "hit <name>") ? player(w[1]) : null;
                if (p != null) hit(p);
            }
            case "sneak" -> {
                StubPlayer p = need(w, 3, "sneak <name> on|off") ? player(w[1]) : null;
                if (p != null) {
                    boolean on = w[2].equalsIgnoreCase("on");
                    p.setSneaking(on);
                    p.input = new StubPlayer.InputState(p.input.isForward(), p.input.isBackward(), p.input.isLeft(),
                            p.input.isRight(), p.input.isJump(), on, p.input.isSprint());
                    server.print(p.getName() + (on ? " is sneaking" : " stopped sneaking"));
                    // Sneaking is how a rider gets off; a listener may keep them on.
                    if (on && p.vehicle != null) {
                        BaseEntity from = p.vehicle;
                        server.print(from.detach(p, true) ? p.getName() + " got off #" + from.getEntityId()
                                : p.getName() + " stays on #" + from.getEntityId() + " (dismount cancelled)");
                    }
                }
            }
            case "input" -> {
                StubPlayer p = need(w, 2, "input <name> [forward] [backward] [left] [right] [jump] [sprint]") ? player(w[1]) : null;
                if (p != null) {
                    List<String> keys = Arrays.asList(w).subList(2, w.length);
                    p.input = new StubPlayer.InputState(keys.contains("forward"), keys.contains("backward"), keys.contains("left"),
                            keys.contains("right"), keys.contains("jump"), p.isSneaking(), keys.contains("sprint"));
                    server.print(p.getName() + " holds " + (keys.isEmpty() ? "nothing" : String.join(" ", keys)));
                }
            }
            case "setblock" -> {
                if (need(w, 5, "setblock <x> <y> <z> <material>")) {
                    Material m = Material.matchMaterial(w[4]);
                    if (m == null || !m.isBlock()) {
                        server.print("Unknown block: " + w[4]);
                    } else {
                        int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
                        server.world.setType(x, y, z, m);
                        server.print("Set the block at " + x + " " + y + " " + z + " to " + m);
                    }
                }
            }
            case "unload", "load" -> {
                if (need(w, 3, w[0] + " <chunkX> <chunkZ>")) {
                    int cx = Integer.parseInt(w[1]), cz = Integer.parseInt(w[2]);
                    server.print(w[0].equalsIgnoreCase("load") ? server.world.loadChunk(cx, cz) : server.world.unloadChunk(cx, cz));
                }
            }
            case "wait" -> {
                if (need(w, 2, "wait <ticks>")) {
                    server.after(Long.parseLong(w[1]), done);
                    return true;
                }
            }
            case "entities" -> entities();
            case "reload" -> {
                server.print("Reloading " + server.host.description.getName());
                server.host.disable();
                server.host.load();
                server.host.enable();
                server.print("Reload complete.");
            }
            case "stop" -> server.shutdown();
            default -> {
                if (!command(server.console, line.strip())) server.print("Unknown command: " + w[0] + ". Type \"help\" for the console lines.");
            }
        }
        return false;
    }

    private boolean need(String[] w, int words, String usage) {
        if (w.length >= words) return true;
        server.print("Usage: " + usage);
        return false;
    }

    private StubPlayer player(String name) {
        StubPlayer p = server.player(name);
        if (p == null) server.print("No player named " + name + " is online");
        return p;
    }

    /** Runs a plug-in command line; false when no plug-in has that command. */
    private boolean command(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        // Split on single spaces, as a server does.
        String[] parts = l.split(" ");
        PluginCommand cmd = server.host.command(parts[0]);
        if (cmd == null) return false;
        cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** Prints the completions for the last word of a command line (a trailing space starts a new word). */
    private void tab(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = l.split(" ", -1);
        PluginCommand cmd = server.host.command(parts[0]);
        if (cmd == null || parts.length < 2) {
            server.print("Completions: (none)");
            return;
        }
        List<String> out = cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        server.print("Completions: " + (out.isEmpty() ? "(none)" : String.join(", ", out)));
    }

    // ---- clicks and hits ----

    /** What a player looks at within reach: the nearer of an entity's box and a block. */
    private record Target(BaseEntity entity, RayTraceResult block) {}

    private Target target(StubPlayer p) {
        Location eye = p.getEyeLocation();
        Vector from = eye.toVector(), dir = eye.getDirection();
        // Blocks and entities share one reach of REACH blocks here, while a survival player in the
        // game reaches 4.5 blocks for blocks and 3 for entities, so an entity 4 blocks away is
        // reached here but not in the game.
        RayTraceResult block = server.world.rayTraceBlocks(eye, dir, REACH);
        double best = block == null ? Double.MAX_VALUE : block.getHitPosition().clone().subtract(from).length();
        BaseEntity hit = null;
        for (BaseEntity e : server.world.entities) {
            // Displays have no box; a player can't reach itself, what it rides or what rides it,
            // nor what it can't see.
            if (e == p || e.width() <= 0 || e == p.vehicle || e.vehicle == p || !e.isValid() || !p.canSee(e)) continue;
            RayTraceResult r = e.box().rayTrace(from, dir, REACH);
            if (r == null) continue;
            double d = r.getHitPosition().clone().subtract(from).length();
            if (d < best) {
                best = d;
                hit = e;
            }
        }
        return hit != null ? new Target(hit, null) : new Target(null, block);
    }

    private static ItemStack held(ItemStack item) {
        return item == null || item.getType() == Material.AIR ? null : item;
    }

    private void click(StubPlayer p) {
        Target t = target(p);
        ItemStack hand = held(p.getInventory().getItemInMainHand());
        if (t.entity != null) {
            PlayerInteractEntityEvent e = new PlayerInteractEntityEvent(p, t.entity, EquipmentSlot.HAND);
            server.pluginManager.callEvent(e);
            server.print(p.getName() + " right-clicked " + describe(t.entity) + (e.isCancelled() ? " (cancelled)" : ""));
            // The off hand gets its turn when the main hand did nothing.
            if (!e.isCancelled()) server.pluginManager.callEvent(new PlayerInteractEntityEvent(p, t.entity, EquipmentSlot.OFF_HAND));
        } else if (t.block != null) {
            Block b = t.block.getHitBlock();
            PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, b, t.block.getHitBlockFace(), EquipmentSlot.HAND);
            server.pluginManager.callEvent(e);
            server.print(p.getName() + " right-clicked " + describe(b) + " on its " + t.block.getHitBlockFace() + " face"
                    + (e.isCancelled() ? " (cancelled)" : ""));
            if (!e.isCancelled()) {
                server.pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                        held(p.getInventory().getItemInOffHand()), b, t.block.getHitBlockFace(), EquipmentSlot.OFF_HAND));
            }
        } else {
            server.print(p.getName() + " right-clicked the air");
            if (hand != null) server.pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, hand, null, null, EquipmentSlot.HAND));
        }
    }

    private void hit(StubPlayer p) {
        Target t = target(p);
        ItemStack hand = held(p.getInventory().getItemInMainHand());
        if (t.entity != null) {
            // Paper asks about the swing first; cancelled, no damage is worked out.
            if (!server.spigot) {
                // willAttack is always true here, whatever entity is hit, whereas Paper passes
                // false when the swing cannot damage the entity.
                PrePlayerAttackEntityEvent pre = new PrePlayerAttackEntityEvent(p, t.entity, true);
                server.pluginManager.callEvent(pre);
                if (pre.isCancelled()) {
                    server.print(p.getName() + " swung at " + describe(t.entity) + " (cancelled)");
                    return;
                }
            }
            AttributeInstance attack = p.getAttribute(Attribute.ATTACK_DAMAGE);
            // The damage is the attack-damage attribute as it stands, or 1 when the player has
            // none; the game's own damage also weighs the attack cooldown, critical hits and
            // enchantments, none of which apply here.
            EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(p, t.entity, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                    attack == null ? 1 : attack.getValue());
            server.pluginManager.callEvent(e);
            server.print(p.getName() + " hit " + describe(t.entity) + (e.isCancelled() ? " (cancelled)" : " for " + e.getDamage()));
        } else if (t.block != null) {
            Block b = t.block.getHitBlock();
            PlayerInteractEvent e = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, hand, b, t.block.getHitBlockFace(), EquipmentSlot.HAND);
            server.pluginManager.callEvent(e);
            if (e.isCancelled()) {
                server.print(p.getName() + " left-clicked " + describe(b) + " (cancelled)");
                return;
            }
            BlockBreakEvent br = new BlockBreakEvent(b, p);
            server.pluginManager.callEvent(br);
            if (br.isCancelled()) {
                server.print(p.getName() + " could not break " + describe(b) + " (cancelled)");
            } else {
                server.print(p.getName() + " broke " + describe(b));
                // The block simply turns to air and nothing drops, unlike on a real server;
                // breaking is instant, and neither the tool nor the game mode plays any part.
                b.setType(Material.AIR);
            }
        } else {
            server.print(p.getName() + " swung at the air");
            server.pluginManager.callEvent(new PlayerInteractEvent(p, Action.LEFT_CLICK_AIR, hand, null, null, EquipmentSlot.HAND));
        }
    }

    private static String describe(BaseEntity e) {
        return e.getType() + " #" + e.getEntityId();
    }

    private static String describe(Block b) {
        return b.getType() + " at " + b.getX() + " " + b.getY() + " " + b.getZ();
    }

    // ---- entities ----

    /** One line an entity: id, type, position, facing, and what it shows, carries and who can't see it. */
    private void entities() {
        List<String> lines = new ArrayList<>();
        for (BaseEntity e : server.world.entities) {
            StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "#%d %s %.2f %.2f %.2f yaw %.1f",
                    e.getEntityId(), e.getType(), e.x, e.y, e.z, e.yaw));
            if (e instanceof StubPlayer p) b.append(' ').append(p.getName());
            if (e instanceof StubDisplay d) {
                float scale = d.getTransformation().getScale().x;
                if (Math.abs(scale - 1) > 1e-4) b.append(String.format(Locale.ROOT, " scale %.2f", scale));
            }
            if (e instanceof StubDisplay.Item d) {
                ItemStack item = d.getItemStack();
                b.append(" item ").append(item == null ? "none" : item.hasItemMeta() && item.getItemMeta().getItemModel() != null
                        ? item.getItemMeta().getItemModel() : item.getType());
            }
            if (e instanceof StubDisplay.Text d) {
                b.append(" text \"").append(d.text).append('"');
                if (d.font != null) b.append(" font ").append(d.font);
                if (d.color != null) b.append(String.format(" color #%06X", d.color));
            }
            if (e instanceof StubInteraction i) {
                b.append(String.format(Locale.ROOT, " size %.2fx%.2f", i.getInteractionWidth(), i.getInteractionHeight()));
            }
            if (e instanceof LivingBase l && l.isInvisible()) b.append(" invisible");
            if (!e.passengers.isEmpty()) {
                b.append(" passengers");
                for (BaseEntity p : e.passengers) b.append(" #").append(p.getEntityId());
            }
            if (e.isPersistent() && !(e instanceof Player)) b.append(" persistent");
            for (Player p : server.getOnlinePlayers()) if (p != e && !p.canSee(e)) b.append(" hidden from ").append(p.getName());
            lines.add(b.toString());
        }
        server.print(lines.size() + (lines.size() == 1 ? " entity" : " entities") + (lines.isEmpty() ? "" : ":\n" + String.join("\n", lines)));
    }
}
