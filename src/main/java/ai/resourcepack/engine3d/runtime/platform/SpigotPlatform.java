package ai.resourcepack.engine3d.runtime.platform;

import ai.resourcepack.engine3d.runtime.movement.Terrain;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.plugin.Plugin;

/** Plain Spigot: no mob goal API, so paths are found here with A* over blocks, and riders
 *  are carried by reflection or by lifting them off and back on. */
final class SpigotPlatform implements Platform {

    private static final Logger LOG = Logger.getLogger("3DEngine");

    /**
     * Cached by placer. Once looked is true, setting place to null sends every later move to the
     * lift-off fallback.
     */
    private static Method place;
    /**
     * reseating is true only while one moveWithRiders call has its riders lifted off.
     */
    private static boolean looked, reseating;

    @Override
    public String name() {
        return "Spigot";
    }

    @Override
    public void prepareBrain(Mob brain, Plugin plugin, Legs legs) {
        // No goal API here; the mob's own AI is switched off.
        brain.setAware(false);
    }

    @Override
    public void stopPathfinding(Mob brain) {
        // Nothing to stop: the mob is left unaware.
    }

    @Override
    public boolean listenForSwings(Plugin plugin, BiPredicate<Player, Entity> attacked) {
        return false; // no pre-attack event on Spigot
    }

    @Override
    public boolean cancellable(EntityDismountEvent event) {
        return true;
    }

    @Override
    public TextDisplay spawnText(final Location at, final String text,
                                 final String font, final int rgb,
                                 final Consumer<TextDisplay> before) {
        // Masking drops the alpha byte so exactly six digits remain; 0xFF112233 gives 112233.
        final String hex = String.format("%06X", rgb & 0xFFFFFF);
        final String snbt = "{id:\"minecraft:text_display\",text:{text:\"" + escape(text)
                + "\",font:\"" + escape(font) + "\",color:\"#" + hex + "\"}}";
        final TextDisplay d = (TextDisplay)
                Bukkit.getEntityFactory().createEntitySnapshot(snbt).createEntity(at);
        // createEntity with a location spawns the entity, so here before runs after it is already
        // in the world.
        before.accept(d);
        return d;
    }

    /** Escapes a value for a double-quoted SNBT string. */
    private static String escape(final String s) {
        // Backslashes must be escaped first; otherwise a"b would become a\"b and then a\\"b.
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public boolean reseating() {
        return reseating;
    }

    @Override
    public void moveWithRiders(Entity entity, Location to) {
        if (entity.getPassengers().isEmpty()) {
            entity.teleport(to); // no rider: a plain teleport
            return;
        }
        // Set the position on the server-side handle so the riders stay seated.
        final Method m = placer(entity);
        if (m != null) {
            try {
                final Object handle = entity.getClass().getMethod("getHandle").invoke(entity);
                // A five-parameter setter also takes yaw and pitch; setPos keeps the rotation the
                // entity already has.
                if (m.getParameterCount() == 5) m.invoke(handle, to.getX(), to.getY(), to.getZ(),
                        to.getYaw(), to.getPitch());
                else m.invoke(handle, to.getX(), to.getY(), to.getZ());
                return; // moved in place; riders never left
            } catch (ReflectiveOperationException e) {
                place = null; // fall back to reseating from now on
            }
        }
        // Fallback: lift the riders off, move, seat them again.
        // The flag marks this window for reseating().
        final List<Entity> riders = new ArrayList<>(entity.getPassengers());
        // Set before removing the riders, so listeners of the resulting dismount events can see
        // that the riders are being reseated.
        reseating = true;
        try {
            for (Entity r : riders) entity.removePassenger(r);
            // A plain teleport works here only because the entity has no passengers at this point.
            entity.teleport(to);
            for (Entity r : riders) entity.addPassenger(r);
        } finally {
            reseating = false;
        }
    }

    /** Looks up the handle's position setter once, by name and exact parameter types;
     *  warns and returns null when none is found. */
    private static synchronized Method placer(final Entity entity) {
        if (looked) return place;
        looked = true;
        try {
            final Object handle = entity.getClass().getMethod("getHandle").invoke(entity);
            // Setters taking x, y, z, yaw and pitch, under each known name.
            for (final String name : new String[]{"snapTo", "moveTo", "absSnapTo", "absMoveTo"}) {
                // getDeclaredMethod sees only a class's own methods, so the superclasses are
                // searched one by one.
                for (Class<?> c = handle.getClass(); c != null && place == null; c = c.getSuperclass()) {
                    try {
                        place = c.getDeclaredMethod(name, double.class, double.class, double.class, float.class, float.class);
                    } catch (NoSuchMethodException ignored) {}
                }
                // The first name found anywhere in the hierarchy wins, in the listed order.
                if (place != null) break;
            }
            // Otherwise the three-argument setPos.
            if (place == null) for (Class<?> c = handle.getClass(); c != null && place == null; c = c.getSuperclass()) {
                try { place = c.getDeclaredMethod("setPos", double.class, double.class, double.class); }
                catch (NoSuchMethodException ignored) {}
            }
            // Declared methods may be non-public.
            if (place != null) place.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Also drops a method that was found but could not be made accessible.
            place = null;
        }
        if (place == null) LOG.warning("Can't move a seat with its rider in place on this server; "
                + "riders are lifted off and back on each move.");
        return place;
    }

    // -- A* over blocks, in eight directions. --

    private static final int[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    @Override
    public List<Location> path(final Mob brain, final Location target) {
        final World w = brain.getWorld();
        if (target.getWorld() != w) return null;
        final Location from = brain.getLocation();
        final int sx = from.getBlockX(), sy = from.getBlockY(), sz = from.getBlockZ();
        final int tx = target.getBlockX(), ty = target.getBlockY(), tz = target.getBlockZ();
        // Only x and z are limited; the search may cover any height.
        if (Math.abs(tx - sx) > 32 || Math.abs(tz - sz) > 32) return null; // too far to search
        final Map<Node, Node> came = new HashMap<>();
        final Map<Node, Double> cost = new HashMap<>();
        // Entries are {cost + heuristic, node}. A node that gets cheaper is pushed again, and its
        // older entries are still polled later.
        final PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Double.compare((double) a[0], (double) b[0]));
        final Node start = new Node(sx, sy, sz);
        cost.put(start, 0.0);
        open.add(new Object[]{0.0, start});
        Node end = null;
        int expanded = 0;
        // Every poll counts toward the 4000 limit, including stale entries; when the limit runs
        // out, the result is null.
        while (!open.isEmpty() && expanded++ < 4000) {
            final Node n = (Node) open.poll()[1];
            // Stopping anywhere in the 3×3×3 cube around the target, so the path may end one block
            // short.
            if (Math.abs(n.x() - tx) <= 1 && Math.abs(n.z() - tz) <= 1 && Math.abs(n.y() - ty) <= 1) {
                end = n;
                break;
            }
            final double base = cost.get(n);
            for (final int[] d : DIRS) {
                final int nx = n.x() + d[0], nz = n.z() + d[1];
                // Unloaded chunks are skipped, so the search never loads one; x = -1 lies in chunk
                // -1.
                if (!w.isChunkLoaded(nx >> 4, nz >> 4)) continue;
                // No cutting diagonals past a solid corner.
                if (d[0] != 0 && d[1] != 0 && (!open(w, n.x() + d[0], n.y(), n.z()) || !open(w, n.x(), n.y(), n.z() + d[1])))
                    continue;
                final Integer ny = landing(w, nx, n.y(), nz);
                if (ny == null) continue;
                final Node next = new Node(nx, ny, nz);
                // A diagonal costs 1.414 and a step up adds 0.5, so a diagonal step up costs
                // 1.914; falls add nothing.
                final double step = (d[0] != 0 && d[1] != 0 ? 1.414 : 1.0) + (ny > n.y() ? 0.5 : 0.0);
                final double c = base + step;
                // Only a strictly cheaper cost replaces the old one, so the start node at 0 is
                // never re-entered.
                if (c >= cost.getOrDefault(next, Double.MAX_VALUE)) continue;
                cost.put(next, c);
                came.put(next, n);
                // Straight-line distance including height; 3 blocks across and 4 along gives 5.
                final double h = Math.sqrt((double) (nx - tx) * (nx - tx) + (double) (nz - tz) * (nz - tz)
                        + (double) (ny - ty) * (ny - ty));
                open.add(new Object[]{c + h, next});
            }
        }
        if (end == null) return null;
        final List<Location> points = new ArrayList<>();
        // The start has no entry in came, so the walk stops there; points are block corners, not
        // block centres.
        for (Node n = end; n != null; n = came.get(n))
            points.add(new Location(w, n.x(), n.y(), n.z()));
        Collections.reverse(points);
        return points;
    }

    /** Body y for stepping onto (x,z) from feet at y: a step up if the headroom is
     *  there, level, or a fall of up to three; otherwise null. */
    private static Integer landing(final World w, final int x, final int y, final int z) {
        // A one-block step up is tried before level ground or falls.
        if (standable(w, x, y + 1, z) && open(w, x, y + 2, z)) return y + 1;
        // dy = 0 is level ground, and -1 to -3 are falls; the first blocked cell ends the search.
        for (int dy = 0; dy >= -3; dy--) {
            if (!open(w, x, y + dy, z)) return null; // a wall where the walker's body would be
            if (standable(w, x, y + dy, z)) return y + dy;
        }
        return null;
    }

    /**
     * Two clear cells for the body, standing on a block that Terrain.clear rejects and that is not
     * liquid.
     */
    private static boolean standable(final World w, final int x, final int y, final int z) {
        final Block below = w.getBlockAt(x, y - 1, z);
        return open(w, x, y, z) && open(w, x, y + 1, z)
                && !Terrain.clear(below)
                && !below.isLiquid();
    }

    private static boolean open(final World w, final int x, final int y, final int z) {
        return Terrain.clear(w.getBlockAt(x, y, z));
    }
}
