/*
 * Runs the /3d command, its tab completion and right-clicks made with placer items. onCommand
 * settles who acts and who hears, checks the subcommand's permission against the original sender,
 * then dispatches on the subcommand. Subcommands that change a placed model find it with lookedAt,
 * which marches along the player's gaze against each instance's height and footprint. give hands
 * out items tagged under PLACES with a model name, and onUse reads that tag back on a right-click
 * to spawn the model on the clicked face. Effects started by /3d effect stay in placedEffects
 * until /3d effect clear removes them.
 */
package ai.resourcepack.engine3d.runtime;

import ai.resourcepack.engine3d.api.EffectInstance;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.runtime.movement.Terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/** the /3d command: make, move and remove models. */
final class Commands implements CommandExecutor, TabCompleter, Listener {
    /**
     * placer writes the model name under this key and onUse reads it back, so both sides must use
     * this same key.
     */
    private static final NamespacedKey PLACES = new NamespacedKey("3dengine", "places");
    private final Engine engine;
    private final JavaPlugin plugin;
    /**
     * Kept only so /3d effect clear can remove the effects. It is one list for every sender, so a
     * clear removes effects anybody placed.
     */
    private final List<EffectInstance> placedEffects = new ArrayList<>();

    Commands(Engine engine, JavaPlugin plugin) {
        this.engine = engine;
        this.plugin = plugin;
    }

    private static void say(CommandSender to, String text) {
        to.sendMessage(ChatColor.AQUA + "3D " + ChatColor.GRAY + text);
    }

    /** can this sender run this subcommand? */
    private static boolean allowed(CommandSender sender, String sub) {
        // A name missing from SUBS is never allowed, whatever permissions the sender has.
        return CommandPermissions.SUBS.contains(sub) && sender.hasPermission(CommandPermissions.permissionFor(sub));
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // actor keeps the real sender for permission checks while sender may be swapped for a
        // named player who receives the replies.
        CommandSender actor = sender;
        // from a non-player, "/3d sub args... player" runs that for the player; permissions stay the sender's
        if (!(sender instanceof Player) && args.length > 1) {
            // Only the last argument is tried, and only when there are at least two, so a bare
            // "/3d list" is never read as a player name. For example, console "/3d give chair
            // name" becomes args [give, chair] run for that player when the name is online.
            Player p = plugin.getServer().getPlayerExact(args[args.length - 1]);
            if (p != null) {
                sender = p;
                args = Arrays.copyOf(args, args.length - 1);
            }
        }
        // With no arguments the sender gets the help text.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Only known subcommands are checked here. Unknown words reach the default branch, where
        // help filters by permission anyway.
        if (CommandPermissions.SUBS.contains(sub) && !allowed(actor, sub)) {
            say(sender, ChatColor.RED + "You need " + CommandPermissions.permissionFor(sub) + " for that.");
            return true;
        }
        switch (sub) {
            case "list" -> {
                if (engine.loadedModels().isEmpty()) {
                    say(sender, "No models yet. Put .glb, .gltf or .obj files in "
                        + plugin.getDataFolder().getName() + "/models and run /3d reload.");
                }
                for (LoadedModel m : engine.loadedModels().values()) {
                    say(sender, String.format("%s  %.2f blocks tall  states: %s",
                        m.name(), m.height(), String.join(", ", m.states())));
                }
                for (String e : engine.errors()) say(sender, "failed: " + e);
            }
            case "reload" -> {
                // The reload message appears only when rereadConfig returns true; baking follows
                // either way.
                if (engine.rereadConfig(sender)) say(sender, "Re-read config.yml.");
                say(sender, "Baking models...");
                engine.reload(sender);
            }
            case "quality" -> {
                Registry.Quality q = engine.quality();
                if (args.length < 2) {
                    say(sender, String.format("Default %d triangles and %dpx textures, at most %d and %dpx.",
                        q.triangles(), q.textureWidth(), q.maxTriangles(), q.maxTextureWidth()));
                    // Each value is {triangles, texture width}, and a value of 0 or less is shown
                    // as "default".
                    for (Map.Entry<String, int[]> e : q.models().entrySet()) {
                        say(sender, String.format("  %s: %s triangles, %s texture", e.getKey(),
                            e.getValue()[0] > 0 ? e.getValue()[0] : "default",
                            e.getValue()[1] > 0 ? e.getValue()[1] + "px" : "default"));
                    }
                    return usage(sender, "/3d quality <model> <triangles|reset> [texture width]");
                }
                LoadedModel m = model(sender, args[1]);
                if (m == null) return true;
                if (args.length < 3) {
                    say(sender, String.format("%s: %d triangles, %dpx texture, %.1f megatexels in the pack.",
                        m.name(), m.spec.triangles, m.spec.textureWidth, m.manifest.texels / 1e6));
                    return usage(sender, "/3d quality " + m.name() + " <triangles|reset> [texture width]");
                }
                if (args[2].equalsIgnoreCase("reset")) {
                    say(sender, m.name() + " goes back to its own settings. Baking...");
                    // Passing 0 for both triangles and width is how a reset is asked for.
                    engine.setQuality(m.name(), 0, 0, sender);
                    return true;
                }
                // A triangle count that won't parse becomes 0 and is rejected as a usage error
                // just below. A width that won't parse becomes 0, the same as giving none.
                int t = (int) parse(args[2], 0), w = args.length > 3 ? (int) parse(args[3], 0) : 0;
                if (t <= 0) return usage(sender, "/3d quality <model> <triangles|reset> [texture width]");
                // The cap appears only in the messages. setQuality still receives t as typed, e.g.
                // 50000 with a limit of 20000 prints 20000 but passes 50000.
                if (t > q.maxTriangles()) say(sender, "That is over this server's limit (quality.max-triangles), so it gets " + q.maxTriangles() + ".");
                say(sender, "Baking " + m.name() + " at " + Math.min(t, q.maxTriangles()) + " triangles"
                    + (w > 0 ? " and " + w + "px" : "") + "...");
                engine.setQuality(m.name(), t, w, sender);
            }
            case "pack" -> {
                // A non-player gets neither the pack nor a reply.
                if (sender instanceof Player p) {
                    engine.send(p);
                    say(sender, "Sent the pack.");
                }
            }
            case "place" -> {
                Player p = player(sender);
                // When the sender is not a player, player() has already told them so before the
                // usage line is added.
                if (p == null || args.length < 2) return usage(sender, "/3d place <model> [scale]");
                LoadedModel m = model(sender, args[1]);
                if (m == null) return true;
                Location at = placeAt(p);
                if (at == null) {
                    say(sender, "Look at a block to place it on.");
                    return true;
                }
                ModelInstance i = engine.spawn(m.name(), at, true);
                // A scale that won't parse falls back to 1.
                if (args.length > 2) i.scale(parse(args[2], 1));
                say(sender, "Placed " + m.name() + ".");
            }
            case "give" -> {
                if (args.length < 2) return usage(sender, "/3d give <model> [player]");
                LoadedModel m = model(sender, args[1]);
                if (m == null) return true;
                // An explicit name must be an online player, found by exact name; otherwise the
                // item goes to the sender, who must be a player.
                Player to = args.length > 2 ? plugin.getServer().getPlayerExact(args[2]) : player(sender);
                if (to == null) return usage(sender, "/3d give <model> <player>");
                // giving to someone else needs its own permission
                if (to != actor && !actor.hasPermission(CommandPermissions.othersPermissionFor("give"))) {
                    say(sender, ChatColor.RED + "You need " + CommandPermissions.othersPermissionFor("give") + " to give to somebody else.");
                    return true;
                }
                to.getInventory().addItem(placer(m));
                say(sender, "Gave " + to.getName() + " a " + m.name() + ": right-click a block to place it.");
            }
            case "effect" -> {
                if (args.length < 2) {
                    say(sender, "Effects: " + (engine.effectNames().isEmpty()
                        ? "none (put .glsl files in " + plugin.getDataFolder().getName() + "/effects)"
                        : String.join(", ", engine.effectNames())));
                    return usage(sender, "/3d effect <name> [size] | /3d effect clear");
                }
                if (args[1].equalsIgnoreCase("clear")) {
                    // Each effect is removed before the list is emptied, so the count printed is
                    // the number just removed.
                    placedEffects.forEach(EffectInstance::remove);
                    say(sender, "Cleared " + placedEffects.size() + " effects.");
                    placedEffects.clear();
                    return true;
                }
                Player p = player(sender);
                if (p == null) return true;
                // The name is lowercased both for this check and for the engine.effect call, so
                // the two always agree.
                if (!engine.effectNames().contains(args[1].toLowerCase(Locale.ROOT))) {
                    say(sender, "No effect called " + args[1] + ". Have: " + String.join(", ", engine.effectNames()));
                    return true;
                }
                double size = args.length > 2 ? parse(args[2], 1) : 1;
                Location at = placeAt(p);
                // With no block within 8 blocks, the effect floats 3 blocks out along the player's
                // gaze from the eyes.
                if (at == null) at = p.getEyeLocation().add(p.getEyeLocation().getDirection().multiply(3));
                // Lifting by half the size centres the effect above the spot, e.g. size 2 rises 1
                // block. add changes at itself.
                placedEffects.add(engine.effect(args[1].toLowerCase(Locale.ROOT), at.add(0, size / 2, 0), size));
            }
            case "info" -> {
                // A missing or unknown name lets a player fall back to the model they are looking
                // at. model() has already reported an unknown name.
                LoadedModel m = args.length > 1 ? model(sender, args[1]) : null;
                if (m == null && sender instanceof Player p) {
                    Instance i = lookedAt(p);
                    if (i != null) m = i.model;
                }
                if (m == null) return usage(sender, "/3d info <model>");
                say(sender, String.format("%s: %.2f tall, %.2f wide; states %s; points %s; %d game models, %.1f megatexels",
                    m.name(), m.height(), m.radius() * 2,
                    String.join(", ", m.states()),
                    m.points().isEmpty() ? "none" : String.join(", ", m.points()),
                    m.manifest.models.size(), m.manifest.texels / 1e6));
                // Prints "hitbox" for exactly one box and "hitboxes" otherwise, including zero.
                say(sender, String.format("seats %s%s; looks %s; %d hitbox%s%s",
                    m.seats().isEmpty() ? "none" : String.join(", ", m.seats()),
                    m.drivable() ? " (drivable from " + m.driverSeat() + ")" : "",
                    m.spec.look == null ? "no" : m.spec.look.bone != null ? "with its " + m.spec.look.bone : "with its whole body", Instance.boxesOf(m).size(),
                    Instance.boxesOf(m).size() == 1 ? "" : "es",
                    m.spec.solid ? ", solid" : ""));
            }
            // All of these act on the placed instance the player is looking at, so only players
            // can use them.
            case "remove", "scale", "rotate", "state", "sit" -> {
                Player p = player(sender);
                if (p == null) return true;
                Instance i = lookedAt(p);
                if (i == null) {
                    say(sender, "Look at a model first.");
                    return true;
                }
                switch (sub) {
                    case "remove" -> {
                        i.remove();
                        say(sender, "Removed " + i.model.name() + ".");
                    }
                    case "scale" -> {
                        if (args.length < 2) return usage(sender, "/3d scale <size, 1 = as made>");
                        // A size that won't parse keeps the current scale, so the reply just
                        // repeats it.
                        i.scale(parse(args[1], i.scale()));
                        say(sender, String.format("%s at scale %.2f.", i.model.name(), i.scale()));
                    }
                    case "rotate" -> {
                        if (args.length < 2) return usage(sender, "/3d rotate <degrees>");
                        Location l = i.location();
                        // Degrees are added to the current yaw, e.g. 90 turns the model a quarter
                        // turn. Text that won't parse adds 0.
                        l.setYaw(l.getYaw() + (float) parse(args[1], 0));
                        i.teleport(l);
                    }
                    case "sit" -> {
                        if (i.model.seats().isEmpty()) {
                            say(sender, i.model.name() + " has no seats.");
                        } else if (!i.mount(p, args.length > 1 ? args[1] : null)) {
                            say(sender, "No free seat" + (args.length > 1 ? " called " + args[1] : "") + ".");
                        }
                    }
                    // Only "state" reaches this branch. The new state must be one of the model's
                    // listed states, matched case-sensitively.
                    default -> {
                        if (args.length < 2) return usage(sender, "/3d state <" + String.join("|", i.model.states()) + ">");
                        if (!i.model.states().contains(args[1])) {
                            say(sender, i.model.name() + " has no state " + args[1] + ": " + String.join(", ", i.model.states()));
                            return true;
                        }
                        i.state(args[1]);
                    }
                }
            }
            // Permissions come from actor while the text goes to sender, matching the redirect at
            // the top.
            default -> help(actor, sender);
        }
        return true;
    }

    /** show only the subcommands the command reader can actually use. */
    private static void help(CommandSender actor, CommandSender to) {
        List<String> theirs = new java.util.ArrayList<>();
        for (String sub : CommandPermissions.SUBS) {
            // Usage lines are added in SUBS order, and only for subcommands the actor may run.
            if (allowed(actor, sub)) theirs.add(CommandPermissions.USAGE.get(sub));
        }
        if (theirs.isEmpty()) {
            say(to, ChatColor.RED + "You don't have permission to use /3d.");
            return;
        }
        say(to, "/3d " + String.join(" | ", theirs));
        // The look-at hint appears only if at least one gaze-based subcommand is permitted.
        if (allowed(actor, "remove") || allowed(actor, "scale") || allowed(actor, "rotate") || allowed(actor, "state"))
            say(to, "Look at a placed model to remove, scale, rotate or animate it.");
    }

    /**
     * Returning true lets callers write "return usage(...)" and still report the command as
     * handled, so Bukkit prints no usage of its own.
     */
    private static boolean usage(CommandSender to, String text) {
        say(to, "Usage: " + text);
        return true;
    }

    private static Player player(CommandSender sender) {
        if (sender instanceof Player p) return p;
        say(sender, "Only a player can do that.");
        return null;
    }

    private LoadedModel model(CommandSender to, String name) {
        // Names are matched in lowercase, so "/3d place Chair" and "/3d place chair" find the same
        // model.
        LoadedModel m = engine.loadedModels().get(name.toLowerCase(Locale.ROOT));
        if (m == null) say(to, "No model called " + name + ". /3d list shows them.");
        return m;
    }

    private static double parse(String s, double fallback) {
        try {
            // Any text that Double.parseDouble rejects yields the caller's fallback instead of an
            // error.
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** plant a model on the ground, or on a face you looked at, facing you. */
    private static Location placeAt(Player p) {
        // The reach is 8 blocks, and there is no location when nothing solid is in range.
        Block b = p.getTargetBlockExact(8);
        if (b == null) return null;
        // A second ray trace is made only to learn which face was hit. When it reports none, the
        // model goes on top, as if UP had been hit.
        RayTraceResult hit = p.rayTraceBlocks(8);
        BlockFace face = hit == null ? null : hit.getHitBlockFace();
        Location at;
        // On a top face the model stands at the block's Terrain height when that is positive,
        // otherwise one block up. For example, a height of 0.5 puts it at block y + 0.5, centred
        // on the block.
        if (face == null || face == BlockFace.UP) at = b.getLocation().add(0.5, Terrain.height(b) > 0 ? Terrain.height(b) : 1, 0.5);
        else at = b.getRelative(face).getLocation().add(0.5, 0, 0.5);
        // Adding 180 to the player's yaw turns the model to face the player.
        at.setYaw(p.getLocation().getYaw() + 180);
        return at;
    }

    /** the model you are aiming at, within a few blocks. */
    private Instance lookedAt(Player p) {
        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection();
        Instance best = null;
        double bestT = Double.MAX_VALUE;
        for (Instance i : engine.all()) {
            // Instances that are no longer valid or sit in another world are skipped.
            if (!i.valid() || i.display.getWorld() != eye.getWorld()) continue;
            Location at = i.location();
            // 256 is 16 squared, so only instances within 16 blocks of the eyes are tested.
            if (at.distanceSquared(eye) > 256) continue;
            // march along your gaze: within the model's height and its footprint means you see it
            double r = Math.max(0.3, i.model.radius() * i.scale()), h = Math.max(0.3, i.model.height() * i.scale());
            // The gaze is sampled every 0.1 block out to 8 blocks, and sampling stops at the best
            // distance found so far, so the nearest model wins. For example, a hit at t = 2.3
            // limits later instances to t < 2.3.
            for (double t = 0; t < 8 && t < bestT; t += 0.1) {
                double x = eye.getX() + dir.getX() * t, y = eye.getY() + dir.getY() * t, z = eye.getZ() + dir.getZ() * t;
                if (y < at.getY() || y > at.getY() + h) continue;
                // A point counts when it lies within radius r horizontally of the model's centre
                // and inside its height band.
                if (Math.hypot(x - at.getX(), z - at.getZ()) <= r) {
                    best = i;
                    bestT = t;
                    break;
                }
            }
        }
        return best;
    }

    private static ItemStack placer(LoadedModel m) {
        // The item shows the manifest icon when there is one, otherwise the default state's model.
        String still = m.manifest.icon != null ? m.manifest.icon : m.manifest.states.get(m.defaultState()).model;
        ItemStack item = Animator.item(m.name(), still, 0);
        ItemMeta meta = item.getItemMeta();
        meta.setItemName(ChatColor.AQUA + m.name());
        meta.setLore(List.of(ChatColor.GRAY + "Right-click a block to place"));
        // This tag is what makes the item a placer; onUse ignores items without it.
        meta.getPersistentDataContainer().set(PLACES, PersistentDataType.STRING, m.name());
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        // Only main-hand clicks on a block count, so the off-hand copy of the same click never
        // places a second model.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND) return;
        if (e.getItem() == null || !e.getItem().hasItemMeta()) return;
        String name = e.getItem().getItemMeta().getPersistentDataContainer().get(PLACES, PersistentDataType.STRING);
        if (name == null) return;
        // The event is cancelled before the permission check, so the item's normal use never goes
        // through, even for a player who is refused.
        e.setCancelled(true);
        if (!e.getPlayer().hasPermission("3dengine.place")) {
            say(e.getPlayer(), ChatColor.RED + "You need 3dengine.place to place models.");
            return;
        }
        // The tag holds m.name(), and it is looked up exactly as stored, with no lowercasing.
        LoadedModel m = engine.loadedModels().get(name);
        if (m == null) {
            say(e.getPlayer(), "That model isn't loaded any more.");
            return;
        }
        Block b = e.getClickedBlock();
        // Uses the same placement rule as placeAt, but takes the block and face straight from the
        // event.
        Location at = e.getBlockFace() == BlockFace.UP
            ? b.getLocation().add(0.5, Terrain.height(b) > 0 ? Terrain.height(b) : 1, 0.5)
            : b.getRelative(e.getBlockFace()).getLocation().add(0.5, 0, 0.5);
        at.setYaw(e.getPlayer().getLocation().getYaw() + 180);
        engine.spawn(m.name(), at, true);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> out = new java.util.ArrayList<>();
        // The first argument completes to subcommands that match its lowercase prefix and that the
        // sender may run.
        if (args.length == 1) {
            for (String s : CommandPermissions.SUBS)
                if (s.startsWith(args[0].toLowerCase(Locale.ROOT)) && allowed(sender, s)) out.add(s);
        } else if (allowed(sender, args[0].toLowerCase(Locale.ROOT))) {
            if (args.length == 2 && (args[0].equalsIgnoreCase("place") || args[0].equalsIgnoreCase("give")
                || args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("quality"))) {
                for (String m : engine.loadedModels().keySet())
                    if (m.startsWith(args[1].toLowerCase(Locale.ROOT))) out.add(m);
            } else if (args.length == 2 && args[0].equalsIgnoreCase("effect")) {
                for (String m : engine.effectNames())
                    if (m.startsWith(args[1].toLowerCase(Locale.ROOT))) out.add(m);
                if ("clear".startsWith(args[1].toLowerCase(Locale.ROOT))) out.add("clear");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("state") && sender instanceof Player p) {
                Instance i = lookedAt(p);
                if (i != null) for (String s : i.model.states()) if (s.startsWith(args[1])) out.add(s);
            }
        }
        return out;
    }
}
