// Stand-in for a server's world: a flat world of blocks (stone below y 63, grass at 63, air
// above, plus whatever was set), its entities, its time and its chunks.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** The one world, "world". Everything here runs on the server thread. */
final class StubWorld implements World {
    /** The grass layer; stone is below it and air above. */
    static final int GROUND = 63;

    final StubServer server;
    private final UUID uid = UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8));
    private final Map<BlockPos, Material> blocks = new HashMap<>();
    /** Entities in the world, in spawning order. */
    final List<BaseEntity> entities = new ArrayList<>();
    /** Unloaded chunks, with the persistent entities they keep until they load again. */
    private final Map<Long, List<BaseEntity>> unloaded = new HashMap<>();
    long gameTime;

    private record BlockPos(int x, int y, int z) {}

    /** A chunk by its coordinates. */
    record StubChunk(World world, int x, int z) implements Chunk {
        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return world;
        }
    }

    StubWorld(StubServer server) {
        this.server = server;
    }

    Material type(int x, int y, int z) {
        Material m = blocks.get(new BlockPos(x, y, z));
        if (m != null) return m;
        return y < GROUND ? Material.STONE : y == GROUND ? Material.GRASS_BLOCK : Material.AIR;
    }

    void setType(int x, int y, int z, Material type) {
        blocks.put(new BlockPos(x, y, z), type);
    }

    /** The top of the block's collision box within the block: 0 for none, 0.5 for a slab, else 1. */
    double top(int x, int y, int z) {
        Material m = type(x, y, z);
        if (!m.isSolid()) return 0;
        return m.name().endsWith("_SLAB") ? 0.5 : 1;
    }

    // ---- entities ----

    /** Makes an entity of the API type asked for, not yet in the world. */
    BaseEntity create(Class<?> type, Location at) {
        for (EntityType t : EntityType.values()) {
            if (t.getEntityClass() != type) continue;
            return switch (t) {
                case ITEM_DISPLAY -> new StubDisplay.Item(this, at);
                case TEXT_DISPLAY -> new StubDisplay.Text(this, at);
                case INTERACTION -> new StubInteraction(this, at);
                case WOLF -> new StubMob.WolfImpl(this, at);
                case HORSE -> new StubMob.HorseImpl(this, at);
                case ARROW -> new StubArrow(this, at);
                case PLAYER -> throw new IllegalArgumentException("Players join; they can't be spawned");
            };
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    void add(BaseEntity e) {
        e.valid = true;
        entities.add(e);
    }

    void tickEntities() {
        for (BaseEntity e : new ArrayList<>(entities)) {
            if (e.isValid()) e.tick();
        }
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Unloads a chunk's entities (not players): EntitiesUnloadEvent while they are still valid,
     * then the persistent ones are kept for the chunk's next load and the rest are gone.
     */
    String unloadChunk(int cx, int cz) {
        long key = chunkKey(cx, cz);
        if (unloaded.containsKey(key)) return "Chunk " + cx + " " + cz + " is not loaded";
        List<Entity> leaving = new ArrayList<>();
        for (BaseEntity e : entities) {
            if (!(e instanceof Player) && e.getLocation().getBlockX() >> 4 == cx && e.getLocation().getBlockZ() >> 4 == cz) leaving.add(e);
        }
        server.pluginManager.callEvent(new EntitiesUnloadEvent(new StubChunk(this, cx, cz), List.copyOf(leaving)));
        List<BaseEntity> kept = new ArrayList<>();
        for (Entity x : leaving) {
            BaseEntity e = (BaseEntity) x;
            entities.remove(e);
            e.valid = false;
            if (e.isPersistent()) kept.add(e);
            else e.dead = true;
        }
        unloaded.put(key, kept);
        return "Unloaded chunk " + cx + " " + cz + " (" + leaving.size() + " entities, " + kept.size() + " kept)";
    }

    /** Loads a chunk again: its kept entities come back, and EntitiesLoadEvent names them. */
    String loadChunk(int cx, int cz) {
        List<BaseEntity> back = unloaded.remove(chunkKey(cx, cz));
        if (back == null) return "Chunk " + cx + " " + cz + " is already loaded";
        for (BaseEntity e : back) add(e);
        server.pluginManager.callEvent(new EntitiesLoadEvent(new StubChunk(this, cx, cz), List.copyOf(back)));
        return "Loaded chunk " + cx + " " + cz + " (" + back.size() + " entities)";
    }

    // ---- World ----

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StubBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new StubChunk(this, x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return !unloaded.containsKey(chunkKey(x, z));
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (BaseEntity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (BaseEntity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (BaseEntity e : entities) {
            if (Math.abs(e.x - at.getX()) <= x && Math.abs(e.y - at.getY()) <= y && Math.abs(e.z - at.getZ()) <= z) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T e = clazz.cast(create(clazz, location));
        // The function sees the entity before it is in the world, as on a server.
        if (function != null) function.accept(e);
        add((BaseEntity) e);
        return e;
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector from = start.toVector(), dir = direction.clone().normalize();
        // Walks the ray in small steps and tests each new block's collision box exactly.
        BlockPos last = null;
        for (double t = 0; t <= maxDistance + 0.05; t += 0.05) {
            BlockPos at = new BlockPos((int) Math.floor(from.getX() + dir.getX() * t),
                    (int) Math.floor(from.getY() + dir.getY() * t), (int) Math.floor(from.getZ() + dir.getZ() * t));
            if (at.equals(last)) continue;
            last = at;
            double top = top(at.x, at.y, at.z);
            if (top <= 0) continue;
            RayTraceResult hit = new BoundingBox(at.x, at.y, at.z, at.x + 1, at.y + top, at.z + 1).rayTrace(from, dir, maxDistance);
            if (hit != null) return new RayTraceResult(hit.getHitPosition(), getBlockAt(at.x, at.y, at.z), hit.getHitBlockFace());
        }
        return null;
    }

    @Override
    public String toString() {
        return "StubWorld{world}";
    }
}
