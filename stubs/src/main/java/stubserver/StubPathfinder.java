// Stand-in for Paper's mob pathfinder: a breadth-first search over walkable blocks, and the mob
// walked along the path each tick.
package stubserver;

import com.destroystokyo.paper.entity.Pathfinder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;

/** One mob's navigation. Paths are block positions (corners), as Paper gives them. */
final class StubPathfinder implements Pathfinder {
    /** How far a search may go from the mob, and how many blocks it may visit. */
    private static final int RANGE = 48, LIMIT = 6000;
    /** Blocks a tick at speed 1. */
    private static final double PACE = 0.2;
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final StubMob mob;
    private Path path;
    private double speed;

    StubPathfinder(StubMob mob) {
        this.mob = mob;
    }

    private record Node(int x, int y, int z) {}

    private static final class Path implements PathResult {
        final List<Location> points;
        int next;

        Path(List<Location> points) {
            this.points = points;
        }

        @Override
        public List<Location> getPoints() {
            return points;
        }

        @Override
        public int getNextPointIndex() {
            return next;
        }

        @Override
        public Location getNextPoint() {
            return next < points.size() ? points.get(next).clone() : null;
        }

        @Override
        public Location getFinalPoint() {
            return points.get(points.size() - 1).clone();
        }
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    @Override
    public PathResult findPath(Location target) {
        if (target.getWorld() != mob.world) return null;
        StubWorld w = mob.world;
        Node start = new Node((int) Math.floor(mob.x), (int) Math.floor(mob.y + 1e-6), (int) Math.floor(mob.z));
        int tx = target.getBlockX(), ty = target.getBlockY(), tz = target.getBlockZ();
        Map<Node, Node> came = new HashMap<>();
        ArrayDeque<Node> open = new ArrayDeque<>();
        came.put(start, start);
        open.add(start);
        Node end = null;
        while (!open.isEmpty() && came.size() < LIMIT) {
            Node n = open.poll();
            // Next to the target counts as there, as for a mob that can't stand inside it.
            if (Math.abs(n.x - tx) <= 1 && Math.abs(n.z - tz) <= 1 && Math.abs(n.y - ty) <= 1) {
                end = n;
                break;
            }
            for (int[] d : DIRS) {
                int nx = n.x + d[0], nz = n.z + d[1];
                if (Math.abs(nx - start.x) > RANGE || Math.abs(nz - start.z) > RANGE) continue;
                Node next = step(w, n, nx, nz);
                if (next != null && came.putIfAbsent(next, n) == null) open.add(next);
            }
        }
        if (end == null) return null;
        List<Location> points = new ArrayList<>();
        for (Node n = end; ; n = came.get(n)) {
            points.add(new Location(w, n.x, n.y, n.z));
            if (n.equals(start)) break;
        }
        Collections.reverse(points);
        return new Path(points);
    }

    /** Where a walker at n ends up moving to (nx, nz): one up, level, or down up to three; null when it can't. */
    private static Node step(StubWorld w, Node n, int nx, int nz) {
        if (standable(w, nx, n.y + 1, nz) && w.top(n.x, n.y + 2, n.z) == 0) return new Node(nx, n.y + 1, nz);
        for (int y = n.y; y >= n.y - 3; y--) {
            if (!open(w, nx, y, nz) || !open(w, nx, y + 1, nz)) return null;
            if (standable(w, nx, y, nz)) return new Node(nx, y, nz);
        }
        return null;
    }

    private static boolean standable(StubWorld w, int x, int y, int z) {
        return open(w, x, y, z) && open(w, x, y + 1, z) && w.top(x, y - 1, z) > 0;
    }

    private static boolean open(StubWorld w, int x, int y, int z) {
        return w.top(x, y, z) == 0 && !w.getBlockAt(x, y, z).isLiquid();
    }

    @Override
    public boolean moveTo(Location location, double speed) {
        Path found = (Path) findPath(location);
        this.path = found;
        this.speed = speed;
        return found != null;
    }

    @Override
    public void stopPathfinding() {
        path = null;
    }

    @Override
    public boolean hasPath() {
        return path != null;
    }

    /** Walks the mob one tick toward the next point, by its velocity so blocks and gravity still apply. */
    void step() {
        if (path == null) return;
        Location next = path.points.get(path.next);
        double dx = next.getX() + 0.5 - mob.x, dz = next.getZ() + 0.5 - mob.z;
        double dist = Math.hypot(dx, dz);
        if (dist < 0.3) {
            if (++path.next >= path.points.size()) {
                path = null;
                mob.velocity = new Vector(0, mob.velocity.getY(), 0);
            }
            return;
        }
        double v = Math.min(dist, PACE * speed);
        double vy = mob.velocity.getY();
        // A point a block up is reached by jumping.
        if (next.getY() > mob.y + 0.5 && mob.onGround) vy = 0.42;
        mob.velocity = new Vector(dx / dist * v, vy, dz / dist * v);
        mob.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
