package ai.resourcepack.engine3d.runtime;

import ai.resourcepack.engine3d.api.Model;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.event.ModelDismountEvent;
import ai.resourcepack.engine3d.api.event.ModelMountEvent;
import ai.resourcepack.engine3d.api.event.ModelRemoveEvent;
import ai.resourcepack.engine3d.api.event.ModelStateChangeEvent;
import ai.resourcepack.engine3d.bake.Manifest;
import ai.resourcepack.engine3d.bake.Spec;
import ai.resourcepack.engine3d.runtime.movement.Steering;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Everything about ONE placed model: its live {@link Animator} and the
 * {@link ItemDisplay} it is drawn on, plus its hitboxes, head display,
 * seats and solid blocks.
 */
final class Instance implements ModelInstance {

    // ---- PDC keys ----
    static final NamespacedKey MODEL = new NamespacedKey("3dengine", "model");
    static final NamespacedKey STATE = new NamespacedKey("3dengine", "state");
    static final NamespacedKey SCALE = new NamespacedKey("3dengine", "scale");
    static final NamespacedKey SOLID = new NamespacedKey("3dengine", "solid");
    static final NamespacedKey NO_HITBOX = new NamespacedKey("3dengine", "no_hitbox");
    /** How far above the seat point a rider's mount is placed. */
    static final double MOUNT_DROP = 0.6;
    /** Extra drop for a sitting seat. */
    static final double HIP = 0.75;

    /** Below this many degrees, a look turn counts as still. */
    private static final float STILL = 0.3f;

    final Engine engine;
    LoadedModel model;
    final ItemDisplay display;
    Animator animator;
    private String desired;
    private double scale = 1.0;
    private boolean removed;
    /** Non-null while this instance is being steered ({@link #drive()}). */
    Steering mover;
    /** Second display for the look bone — spawned only when the model has one.
     *  Shares the root location. */
    private ItemDisplay head;
    /** One clickable {@code interaction} per layout box, so every piece of the
     *  model clicks. Empty for a model with no box or hitboxing disabled. */
    private final List<org.bukkit.entity.Interaction> boxes = new ArrayList<>();
    /** Boxes in MODEL space, [x,y,z,width,height] — kept so scaling can re-derive
     *  the world-space ones without re-reading the spec. */
    private List<double[]> layout = List.of();
    /** Master switch, independent of whether the model declares boxes. */
    private boolean hitboxOn = true;
    /** Barrier blocks currently placed for this model. They live in the world, not
     *  on the display, so they have to be cleared explicitly. */
    private long[] solid = new long[0];
    /** What the boxes were last laid out against, so a tick that moved nothing is free. */
    private String laidOut;

    /**
     * Who is sitting where, and on what. The passenger rides a per-seat invisible mount,
     * and the mount is carried to its seat's position every tick.
     */
    record Seated(String seat, ItemDisplay mount, org.bukkit.entity.Entity rider) {}

    private final Map<String, Seated> seated = new LinkedHashMap<>();
    /** True while a rider is being detached deliberately — its own event
     *  must not read as the rider leaving. */
    private boolean forcing;

    private enum Look { NEAREST, ENTITY, POINT, AWAY }
    private Look lookMode = Look.NEAREST;
    private org.bukkit.entity.Entity lookEntity;
    private org.bukkit.Location lookPoint;
    /** Current look turn, in model-space degrees. */
    private float lookYaw, lookPitch;
    /** Whether the head display is currently turned. */
    private boolean bent;

    Instance(Engine engine, LoadedModel model, ItemDisplay display, String state, long now) {
        this.engine = engine;
        this.model = model;
        this.display = display;
        // Falls back to the model's default state when the state is null or unknown.
        this.desired = state != null && model.manifest.states.containsKey(state) ? state : model.defaultState();
        PersistentDataContainer pdc = display.getPersistentDataContainer();
        // Scale, placed barriers and the hitbox switch are restored from the display's persistent
        // data.
        Double s = pdc.get(SCALE, PersistentDataType.DOUBLE);
        if (s != null) scale = s;
        long[] placed = pdc.get(SOLID, PersistentDataType.LONG_ARRAY);
        if (placed != null) solid = placed;
        hitboxOn = !pdc.has(NO_HITBOX);
        this.animator = animator(now);
    }

    /** One setup every model display goes through. */
    static void setUp(ItemDisplay d, boolean persistent) {
        d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
        // Two ticks, the same as the interpolation duration used for body and head
        // transformations.
        d.setTeleportDuration(2);
        d.setPersistent(persistent);
        d.addScoreboardTag("3dengine");
    }

    /**
     * Build a fresh {@link Animator} on the current model and desired state,
     * reporting its state changes as {@link ModelStateChangeEvent}s.
     */
    private Animator animator(long now) {
        Animator created = new Animator(model, display, desired, now);
        created.changed = (from, to) -> engine.call(new ModelStateChangeEvent(this, from, to));
        return created;
    }

    /**
     * Lay out the boxes, spawn the head display if the model has a look bone,
     * and apply the body transformation.
     */
    void build() {
        this.layout = Instance.boxesOf(model);
        // A head display is only spawned once. rebind drops it when the new model has no look
        // bone.
        if (model.manifest.lookBone != null && head == null) {
            head = display.getWorld().spawn(display.getLocation(), ItemDisplay.class, x -> {
                Instance.setUp(x, false);
                x.setTransformation(scaled());
            });
            engine.own(head, this);
        }
        animator.head = head;
        animator.refresh();
        applyBody();
        // Forces the layout even if nothing moved.
        laidOut = null;
        layOut();
    }

    /**
     * Swap this instance onto a freshly loaded {@link LoadedModel} in place:
     * same display entity, so its location, persistent data and seat riders
     * carry over.
     */
    void rebind(LoadedModel fresh, long now) {
        // A seat that no longer exists cannot hold anyone. Its rider is released while the old
        // model still knows where the seat was.
        for (String seat : new ArrayList<>(seated.keySet())) {
            // Iterates a copy because release removes from seated. The announced dismount event
            // fires for each seat removed.
            if (!fresh.spec.seats.containsKey(seat)) release(seat, true);
        }
        this.model = fresh;
        if (!fresh.manifest.states.containsKey(desired)) desired = fresh.defaultState();

        // The new model has no look bone: drop the head display.
        if (fresh.manifest.lookBone == null && head != null) {
            this.engine.disown(head);
            head.remove();
            head = null;
        }

        // The new animator starts with a straight look. bent is kept, so a head left turned is
        // written straight on the next look.
        lookPitch = 0f; lookYaw = 0f;
        this.animator = animator(now);
        build();
    }

    void tick(long now) {
        animator.tick(desired, now);
        look(now);
        layOut();
        carry(now);
        drive();
    }

    /** The entity's yaw, less the body's own look turn when asked for and there
     *  is no head display carrying the turn. */
    private float facing(boolean withLook) {
        float yaw = display.getLocation().getYaw();
        // Without a head display, the body itself is turned by lookYaw in its transformation, so
        // points that should follow the turned body remove it from the entity yaw.
        return withLook && head == null ? yaw - lookYaw : yaw;
    }

    /**
     * Where model-space {@code m} lands in the world: turned by the facing
     * (including the body's look turn when {@code withLook}), scaled, with
     * model y 0.5 at the entity's foot.
     */
    Location toWorld(double[] m, boolean withLook) {
        Location at = display.getLocation();
        double yaw = Math.toRadians(facing(withLook));
        double forward = -m[2], side = m[0];
        // Worked example at yaw 0 and scale 1: model (0, 0.5, -1) gives forward 1 and lands one
        // block along +z from the entity. Model +x (side) goes to world -x.
        return at.add((forward * -Math.sin(yaw) + side * -Math.cos(yaw)) * scale,
                (m[1] - 0.5) * scale,
                (forward * Math.cos(yaw) + side * -Math.sin(yaw)) * scale);
    }

    /** The plain scale transform, with zero translation and no rotation. */
    private org.bukkit.util.Transformation scaled() {
        float s = (float) scale;
        return new org.bukkit.util.Transformation(new org.joml.Vector3f(),
                new org.joml.Quaternionf(), new org.joml.Vector3f(s, s, s),
                new org.joml.Quaternionf());
    }

    /**
     * Write the body's whole transformation: scale, and — when there is no
     * head display — the whole model's look yaw.
     */
    private void applyBody() {
        float s = (float) scale;
        org.joml.Quaternionf turn = head == null
                ? new org.joml.Quaternionf().rotateY((float) Math.toRadians(lookYaw))
                : new org.joml.Quaternionf();
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(2);
        display.setTransformation(new org.bukkit.util.Transformation(new org.joml.Vector3f(),
                turn, new org.joml.Vector3f(s, s, s), new org.joml.Quaternionf()));
    }

    /**
     * The hitbox as a set of boxes, in MODEL space. Explicit {@code hitboxes}
     * are used verbatim; otherwise the bounds are split along their long side
     * into up to six square-ish boxes.
     */
    static List<double[]> boxesOf(LoadedModel m) {
        Spec spec = m.spec;
        if (!spec.hitbox) return List.of();
        List<double[]> out = new ArrayList<>();
        if (spec.hitboxes != null) {
            for (Spec.Box b : spec.hitboxes)
                out.add(new double[]{b.at()[0], b.at()[1] + 0.5, -b.at()[2], b.width(), b.height()});
            return out;
        }
        double[] b = m.manifest.bounds;
        if (b == null) {
            double r = Math.max(0.3, m.manifest.radius);
            out.add(new double[]{0, 0.5, 0, r * 2, Math.max(0.3, m.manifest.height)});
            return out;
        }
        double ex = b[3] - b[0], ez = b[5] - b[2];
        double h = Math.max(0.2, b[4] - b[1]);
        double cx = (b[0] + b[3]) / 2, cz = (b[2] + b[5]) / 2;
        boolean alongX = ex >= ez;
        double longSide = Math.max(ex, ez), shortSide = Math.max(0.4, Math.min(ex, ez));
        // How many square cells to tile the long side with (the small slack keeps
        // rounding from adding a cell for a nearly square body).
        int n = (int) Math.min(6, Math.max(1, Math.ceil(longSide / shortSide - 0.25)));
        if (n == 1) { out.add(new double[]{cx, b[1], cz, Math.max(0.4, longSide), h}); return out; }
        double w = Math.max(shortSide, longSide / n);
        double first = (alongX ? b[0] : b[2]) + w / 2;
        // Spacing that puts the first cell flush with one end and the last flush with the other.
        // Cells overlap when w exceeds longSide / n, and n is at least 2 here, so there is no
        // division by zero.
        double step = (longSide - w) / (n - 1);
        for (int i = 0; i < n; i++) {
            double along = first + step * i;
            out.add(alongX ? new double[]{along, b[1], cz, w, h}
                           : new double[]{cx, b[1], along, w, h});
        }
        return out;
    }

    /** Place the hitboxes (and solid blocks), only when something they depend on changed. */
    private void layOut() {
        boolean on = hitboxOn && !layout.isEmpty();
        org.bukkit.Location at = display.getLocation();
        // The facing is part of the key: turning moves no block, yet it swings
        // every box around the model.
        String key = on ? String.format("%s %.3f %.3f %.3f %.1f %.3f",
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), facing(true), scale) : "off";
        if (key.equals(laidOut)) return;
        laidOut = key;
        if (!on) {
            for (org.bukkit.entity.Interaction b : boxes) { engine.disown(b); b.remove(); }
            boxes.clear();
            clearSolid();
            return;
        }
        // The box count can change, so reconcile spawns and despawns, not just positions.
        while (boxes.size() > layout.size()) {
            org.bukkit.entity.Interaction b = boxes.remove(boxes.size() - 1);
            engine.disown(b);
            b.remove();
        }
        for (int i = 0; i < layout.size(); i++) {
            double[] box = layout.get(i);
            Location where = toWorld(box, true);
            // A box that died is replaced at the same index.
            if (i < boxes.size() && boxes.get(i).isValid()) {
                boxes.get(i).teleport(where);
            } else {
                org.bukkit.entity.Interaction b = where.getWorld().spawn(where,
                        org.bukkit.entity.Interaction.class, x -> {
                    x.setPersistent(false);
                    x.setResponsive(true);
                    x.addScoreboardTag("3dengine");
                });
                engine.own(b, this);
                // Riders don't see the hitboxes.
                for (Seated s : seated.values()) {
                    if (s.rider instanceof Player p) p.hideEntity(engine.plugin(), b);
                }
                if (i < boxes.size()) boxes.set(i, b);
                else boxes.add(b);
            }
            boxes.get(i).setInteractionWidth((float) (box[3] * scale));
            boxes.get(i).setInteractionHeight((float) (box[4] * scale));
        }
        // Barriers are only kept for persistent, unsteered displays. Any other case clears them.
        if (model.spec.solid && display.isPersistent() && mover == null) fillSolid();
        else clearSolid();
    }

    /**
     * Turn the hitboxes into barrier blocks the player cannot walk through.
     */
    private void fillSolid() {
        // Rebuild rather than diff.
        clearSolid();
        World w = display.getWorld();
        List<Long> placed = new ArrayList<>();
        // A seated player must not be walled in by the model they sit on —
        // leave a column around each seat.
        List<double[]> seatSpots = new ArrayList<>();
        // Every seat keeps its column clear, occupied or not, so a rider mounting later is never
        // walled in.
        for (String seat : model.spec.seats.keySet()) seatSpots.add(seatSpot(seat, w.getGameTime()));
        for (double[] box : layout) {
            // Solid blocks use the facing without the look turn, so a body turning to look never
            // moves a barrier.
            Location c = toWorld(box, false);
            double half = box[3] * scale / 2, h = box[4] * scale;
            for (int x = (int) Math.floor(c.getX() - half); x <= Math.floor(c.getX() + half); x++)
                for (int y = (int) Math.floor(c.getY()); y <= Math.floor(c.getY() + h); y++)
                    for (int z = (int) Math.floor(c.getZ() - half); z <= Math.floor(c.getZ() + half); z++) {
                        // The block's centre must lie inside the box, not merely
                        // share a cell with it.
                        double mx = x + 0.5, my = y + 0.5, mz = z + 0.5;
                        if (Math.abs(mx - c.getX()) > half || Math.abs(mz - c.getZ()) > half
                                || my < c.getY() || my > c.getY() + h) continue;
                        boolean inSeatColumn = false;
                        for (double[] r : seatSpots)
                            if (Math.abs(mx - r[0]) < 0.8 && Math.abs(mz - r[2]) < 0.8
                                    && my > r[1] - 1 && my < r[1] + 2) inSeatColumn = true;
                        if (inSeatColumn) continue;
                        org.bukkit.block.Block b = w.getBlockAt(x, y, z);
                        // Only air becomes a barrier, so the recorded keys name just the blocks
                        // placed here. clearSolid relies on that.
                        if (b.getType().isAir()) {
                            b.setType(org.bukkit.Material.BARRIER, false);
                            placed.add(ai.resourcepack.engine3d.runtime.platform.Blocks.key(b));
                        }
                    }
        }
        solid = placed.stream().mapToLong(Long::longValue).toArray();
        engine.solid(this, solid);
        // Persisted so the barriers can still be cleared after a reload. The constructor reads
        // this key back.
        display.getPersistentDataContainer().set(SOLID, PersistentDataType.LONG_ARRAY, solid);
    }

    void clearSolid() {
        if (solid.length == 0) return;
        World w = display.getWorld();
        for (long k : solid) {
            org.bukkit.block.Block b = ai.resourcepack.engine3d.runtime.platform.Blocks.at(w, k);
            // Only remove barriers; if a player broke or replaced one, leave that alone.
            if (b.getType() == org.bukkit.Material.BARRIER) b.setType(org.bukkit.Material.AIR, false);
        }
        // The engine is told before the local record is emptied.
        engine.solid(this, new long[0]);
        solid = new long[0];
        if (display.isValid()) display.getPersistentDataContainer().remove(SOLID);
    }

    /** The barrier blocks this instance has placed, as block keys. */
    long[] solidBlocks() {
        return solid;
    }

    @Override
    public java.util.Collection<org.bukkit.entity.Entity> hitboxes() {
        // Returns a snapshot, so later layouts do not change it.
        return java.util.Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    @Override
    public void hitbox(boolean enabled) {
        hitboxOn = enabled;
        if (display.isPersistent()) {
            if (enabled) display.getPersistentDataContainer().remove(NO_HITBOX);
            else display.getPersistentDataContainer().set(NO_HITBOX, PersistentDataType.BYTE, (byte) 1);
        }
        // Forces the layout immediately, whether or not anything moved.
        laidOut = null;
        layOut();
    }

    /**
     * Measure and apply the look turn, once per engine tick.
     *
     * <p>{@code look.states} names the states in which the model turns at all,
     * {@code look.range} how far away a target may be.
     */
    private void look(long now) {
        Spec.Look spec = model.spec.look;
        if (spec == null) return;
        boolean whole = head == null;
        float wantYaw = 0, wantPitch = 0;
        // Only in the listed states, and a whole-model turn never while steered or ridden.
        boolean allowed = spec.states == null || spec.states.contains(animator.current());
        // A whole-model turn would swing seats and the body under riders and movers, so it is
        // blocked then.
        if (whole && (mover != null || !seated.isEmpty())) allowed = false;

        // The pivot: the look bone when there is a head display, else the model's
        // eye height above its own position.
        Location from = whole ? toWorld(new double[]{0, eyeHeight(), 0}, false) : pivot(now);
        Location eye = allowed && from != null ? target(from, spec.range) : null;
        if (eye != null) {
            double dx = eye.getX() - from.getX(), dy = eye.getY() - from.getY(), dz = eye.getZ() - from.getZ();
            // Into the model's local space: the entity's yaw turns the model too.
            double y = Math.toRadians(display.getLocation().getYaw());
            // Rotate the offset by the entity yaw so that a target dead ahead gives a = 0.
            double lx = dx * Math.cos(y) + dz * Math.sin(y);
            double lz = -dx * Math.sin(y) + dz * Math.cos(y);
            float a = (float) Math.toDegrees(Math.atan2(lx, lz));
            float b = (float) Math.toDegrees(Math.atan2(dy, Math.hypot(lx, lz)));
            // A target too far behind the model is ignored: hold still.
            if (Math.abs(a) <= spec.yaw + 45) {
                wantYaw = (float) Math.max(-spec.yaw, Math.min(spec.yaw, a));
                // The body cannot nod, so on a whole-model turn the pitch is thrown away.
                wantPitch = whole ? 0 : (float) Math.max(-spec.pitch, Math.min(spec.pitch, b));
            }
        }

        // Turn gradually, at most {@code look.speed} degrees per tick.
        float step = (float) spec.speed;
        float yaw = lookYaw + Math.max(-step, Math.min(step, wantYaw - lookYaw));
        // Pitch turns at 0.7 of the yaw speed. With look.speed 10, that is at most 10 degrees of
        // yaw and 7 of pitch per tick.
        float pitch = lookPitch + Math.max(-step * 0.7f, Math.min(step * 0.7f, wantPitch - lookPitch));
        // Snap to exactly zero only when returning to straight, so the straight-head check below
        // can stop writing the transformation.
        if (Math.abs(yaw) < STILL && wantYaw == 0) yaw = 0;
        if (Math.abs(pitch) < STILL && wantPitch == 0) pitch = 0;

        boolean changed = yaw != lookYaw || pitch != lookPitch;
        lookYaw = yaw;
        lookPitch = pitch;

        if (whole) {
            if (changed) applyBody();
            return;
        }
        // Head display that is and stays straight: nothing to write.
        boolean turned = lookYaw != 0 || lookPitch != 0;
        // bent remembers that a turned transformation was written, so exactly one straight
        // transformation is written when the turn ends.
        if (!turned && !bent) return;
        bent = turned;
        float s = (float) scale;
        org.joml.Quaternionf r = new org.joml.Quaternionf()
                .rotateY((float) Math.toRadians(lookYaw))
                .rotateX((float) Math.toRadians(-lookPitch));
        // Rotate about the look point rather than the origin: the translation
        // moves that point back to where it was.
        org.joml.Vector3f t = new org.joml.Vector3f();
        if (turned) {
            // Sampled one tick ahead, like the mount positions in carry.
            float[] m = animator.point(Manifest.LOOK_PIVOT, now + 1);
            if (m != null) {
                // Model space into the display's local frame: x and z are negated and y is
                // measured from the foot at 0.5, matching the mapping in toWorld.
                org.joml.Vector3f p = new org.joml.Vector3f(-m[0] * s, (m[1] - 0.5f) * s, -m[2] * s);
                // t = p - r·p, so rotating by r and then translating leaves p fixed. The head
                // turns about the look point rather than the display origin.
                t = new org.joml.Vector3f(p).sub(new org.joml.Vector3f(p).rotate(r));
            }
        }
        head.setInterpolationDelay(0);
        head.setInterpolationDuration(2);
        head.setTransformation(new org.bukkit.util.Transformation(t,
                turned ? r : new org.joml.Quaternionf(),
                new org.joml.Vector3f(s, s, s), new org.joml.Quaternionf()));
    }

    /** Eye height in model space for a model without a head display:
     *  0.85 of the way up its bounds (or its height). */
    private double eyeHeight() {
        double[] b = model.manifest.bounds;
        // Worked example: bounds from y 0 to 2 give an eye at 1.7. Without bounds, 0.5 is the
        // foot, so height is added on top of it.
        return b == null ? 0.5 + model.manifest.height * 0.85
                : b[1] + (b[4] - b[1]) * 0.85;
    }

    /** Where the look point is, in world space, or null when the animator has none. */
    private Location pivot(long now) {
        float[] m = animator.point(Manifest.LOOK_PIVOT, now);
        return m == null ? null : toWorld(new double[]{m[0], m[1], m[2]}, false);
    }

    /** The point to look at, or null to look at nothing. */
    private Location target(Location from, double range) {
        return switch (lookMode) {
            // The nearest player within range who is not a spectator or riding this model.
            case NEAREST -> {
                Player best = null;
                // Strict comparison: a player exactly at the range is not chosen.
                double bestD = range * range;
                for (Player p : from.getWorld().getPlayers()) {
                    if (p.getGameMode() == org.bukkit.GameMode.SPECTATOR || riding(p)) continue;
                    double d = p.getEyeLocation().distanceSquared(from);
                    if (d < bestD) { bestD = d; best = p; }
                }
                yield best == null ? null : best.getEyeLocation();
            }
            case ENTITY -> lookEntity == null || !lookEntity.isValid() || lookEntity.getWorld() != from.getWorld()
                    ? null : eyeOf(lookEntity);
            case POINT -> lookPoint == null || lookPoint.getWorld() != from.getWorld()
                    || lookPoint.distanceSquared(from) > range * range * 4 ? null : lookPoint;
            case AWAY -> null;
        };
    }

    private static Location eyeOf(org.bukkit.entity.Entity e) {
        return e instanceof org.bukkit.entity.LivingEntity l ? l.getEyeLocation() : e.getLocation();
    }

    @Override
    public void lookAt(org.bukkit.entity.Entity target) {
        lookMode = target == null ? Look.NEAREST : Look.ENTITY;
        lookEntity = target;
    }

    @Override
    public void lookAt(Location at) {
        lookMode = at == null ? Look.NEAREST : Look.POINT;
        // Cloned, so later changes to the caller's Location do not move the target.
        lookPoint = at == null ? null : at.clone();
    }

    @Override
    public void lookAround() {
        lookMode = Look.NEAREST;
    }

    @Override
    public void lookAway() {
        lookMode = Look.AWAY;
    }

    /** The seat's MODEL-space position — fixed, except for a seat with a bone,
     *  which follows that bone. */
    private double[] seatLocal(String name, long now) {
        Spec.Seat seat = model.spec.seats.get(name);
        if (seat.bone() != null) {
            float[] m = animator.point(Manifest.SEAT + name, now);
            if (m != null) return new double[]{m[0], m[1], m[2]};
        }
        return new double[]{seat.at()[0], seat.at()[1] + 0.5, -seat.at()[2]};
    }

    /** The seat's world position as a raw triple. */
    private double[] seatSpot(String name, long now) {
        Location l = toWorld(seatLocal(name, now), true);
        return new double[]{l.getX(), l.getY(), l.getZ()};
    }

    /** Where a seat's mount is carried: the seat position, raised for the mount
     *  (less for a sitting seat), level and unturned. */
    private Location mountAt(String name, long now) {
        Location l = toWorld(seatLocal(name, now), true);
        boolean sitting = model.spec.seats.get(name).sitting();
        // A sitting seat nets -0.15 before the engine nudge: +0.6 for the mount and -0.75 for the
        // hip.
        l.add(0, (sitting ? -HIP : 0) + MOUNT_DROP + engine.seatNudge(), 0);
        // The mount stays level and unturned. The rider's facing is set once at mount time.
        l.setYaw(0);
        l.setPitch(0);
        return l;
    }

    @Override
    public java.util.Map<String, org.bukkit.entity.Entity> riders() {
        // A new map in seating order, because seated keeps insertion order.
        java.util.Map<String, org.bukkit.entity.Entity> out = new LinkedHashMap<>();
        for (Seated s : seated.values()) out.put(s.seat, s.rider);
        return out;
    }

    /** Is this entity sitting on this model? */
    boolean riding(org.bukkit.entity.Entity e) {
        for (Seated s : seated.values()) if (s.rider.equals(e)) return true;
        return false;
    }

    /** The unoccupied seat nearest {@code from}, by distance to where each seat
     *  actually is. */
    String freeSeat(Location from) {
        String best = null;
        double bestD = Double.MAX_VALUE;
        long now = display.getWorld().getGameTime();
        for (String name : model.spec.seats.keySet()) {
            if (seated.containsKey(name)) continue;
            double[] p = seatSpot(name, now);
            double d = Math.pow(p[0] - from.getX(), 2) + Math.pow(p[1] - from.getY(), 2)
                    + Math.pow(p[2] - from.getZ(), 2);
            if (d < bestD) { bestD = d; best = name; }
        }
        // Null when every seat is taken or the model has no seats.
        return best;
    }

    @Override
    public boolean mount(org.bukkit.entity.Entity rider, String seat) {
        // Riders already in any vehicle, or already on this model, are refused.
        if (removed || rider == null || !rider.isValid() || rider.isInsideVehicle() || riding(rider)) return false;
        if (seat == null) seat = freeSeat(rider.getLocation());
        if (seat == null || !model.spec.seats.containsKey(seat) || seated.containsKey(seat)) return false;
        // The mount event can veto before anything is spawned.
        if (!engine.call(new ModelMountEvent(this, rider, seat))) return false;

        long now = display.getWorld().getGameTime();
        Location at = mountAt(seat, now);
        ItemDisplay mount = at.getWorld().spawn(at, ItemDisplay.class, x -> {
            x.setPersistent(false);
            x.setTeleportDuration(2);
            x.addScoreboardTag("3dengine");
        });
        // Face the rider the way the model faces.
        Location face = rider.getLocation();
        face.setYaw(facing(true));
        rider.teleport(face);
        // On failure the spawned mount is removed and nothing is recorded or owned.
        if (!mount.addPassenger(rider)) {
            mount.remove();
            return false;
        }
        engine.own(mount, this);
        seated.put(seat, new Seated(seat, mount, rider));
        if (rider instanceof Player p) {
            for (org.bukkit.entity.Interaction b : boxes) p.hideEntity(engine.plugin(), b);
        }
        // Forces the next layout so barriers are rebuilt with the rider seated.
        if (mover == null && model.spec.solid) laidOut = null;
        return true;
    }

    @Override
    public void dismount(org.bukkit.entity.Entity rider) {
        for (Seated s : new ArrayList<>(seated.values())) if (s.rider.equals(rider)) release(s.seat, true);
    }

    /**
     * The rider is leaving its mount on its own. Fires {@link ModelDismountEvent};
     * returns true when a listener cancelled it, so the rider should stay.
     * Ignored while this instance is detaching the rider itself.
     */
    boolean leaving(org.bukkit.entity.Entity rider, boolean cancellable) {
        for (Seated s : seated.values()) {
            if (!s.rider.equals(rider)) continue;
            // Only a seated rider reaches this check, and during a forced detach it is neither
            // announced nor removed here.
            if (forcing) return false;
            ModelDismountEvent e = new ModelDismountEvent(this, rider, s.seat, cancellable);
            this.engine.callEvent(e);
            if (e.isCancelled()) return true;
            // Dropped from the map only when the event was not cancelled.
            seated.remove(s.seat);
            finish(s);
            return false;
        }
        return false;
    }

    /**
     * Detach the rider of one seat.
     *
     * @param announce fire a non-cancellable {@link ModelDismountEvent} first.
     */
    void release(String seat, boolean announce) {
        // Removed from the map first, so the leave event raised by removePassenger finds no entry,
        // and forcing makes leaving ignore it too.
        Seated s = seated.remove(seat);
        if (s == null) return;
        // Announced before the rider is detached, and never cancellable here.
        if (announce) this.engine.callEvent(new ModelDismountEvent(this, s.rider, seat, false));
        // Mark our own removal so the resulting leave is not handled as the rider's.
        this.forcing = true;
        try {
            s.mount.removePassenger(s.rider);
        } finally {
            this.forcing = false;
        }
        finish(s);
    }

    private void finish(Seated s) {
        this.engine.disown(s.mount);
        // Computed now, while the seat and display are still known. It may be null.
        Location beside = beside(s.seat);
        // Only set the rider down beside the model if they are still near where
        // the mount was.
        Location left = s.mount.getLocation();
        // Runs later. Mount removal, the set-down and hitbox showing happen outside the current
        // call.
        this.engine.later(() -> {
            if (s.mount.isValid()) s.mount.remove();
            boolean there = s.rider.getWorld() == left.getWorld()
                    && s.rider.getLocation().distanceSquared(left) < 9.0;
            if (s.rider.isValid() && !s.rider.isInsideVehicle() && beside != null && there)
                s.rider.teleport(beside.setDirection(s.rider.getLocation().getDirection()));
            // The former rider sees the hitboxes again.
            if (s.rider instanceof Player p)
                for (org.bukkit.entity.Interaction b : boxes) p.showEntity(this.engine.plugin(), b);
        });
        // Forces the next layout, so barriers are rebuilt once the seat is empty.
        if (model.spec.solid) laidOut = null;
    }

    /** The spot just beside a seat where a dismounting rider is set down, or
     *  null when the display is gone. */
    private Location beside(String seat) {
        if (!display.isValid()) return null;
        double[] b = model.manifest.bounds;
        double[] at = seatLocal(seat, display.getWorld().getGameTime());
        // Beside means off whichever side the seat is on.
        double side = b == null ? (at[0] >= 0 ? 1 : -1) * (model.manifest.radius + 0.6)
                : at[0] >= 0 ? b[3] + 0.6 / scale : b[0] - 0.6 / scale;
        Location l = toWorld(new double[]{side, 0.5, at[2]}, true);
        // Look for two passable blocks, starting at the feet and going up.
        org.bukkit.block.Block feet = l.getBlock();
        // Tries the feet block and the two above it. Each needs a passable block above it too.
        for (int up = 0; up < 3; up++) {
            org.bukkit.block.Block f = feet.getRelative(0, up, 0);
            if (f.isPassable() && f.getRelative(0, 1, 0).isPassable()) {
                Location out = l.clone();
                // At the starting level the original height is kept when it lies above the block
                // floor. Higher levels stand on the block floor.
                out.setY(f.getY() + (up == 0 ? Math.max(0, l.getY() - f.getY()) : 0));
                return out;
            }
        }
        // Nothing free beside the model: put them on top instead.
        return toWorld(new double[]{0, b == null ? 0.5 + model.manifest.height : b[4], 0}, true);
    }

    /** Carry each rider's mount to its seat, and release riders who are no
     *  longer on their mount. */
    private void carry(long now) {
        if (seated.isEmpty()) return;
        // Iterates a copy because release removes from seated.
        for (Seated s : new ArrayList<>(seated.values())) {
            // A rider that is gone or off its mount has left the seat.
            if (!s.rider.isValid() || !s.mount.isValid() || !s.mount.equals(s.rider.getVehicle())) {
                release(s.seat, true);
                continue;
            }
            Location to = mountAt(s.seat, now + 1);
            // Only move when the seat actually moved.
            if (to.distanceSquared(s.mount.getLocation()) > 1e-6) ai.resourcepack.engine3d.runtime.platform.Platform.CURRENT.moveWithRiders(s.mount, to);
        }
    }

    /** Steer if the model can be driven: a player in the driver seat starts the mover. */
    private void drive() {
        Spec.Drive d = model.drive();
        if (d == null) return;

        Seated s = seated.get(model.driverSeat());
        Player driver = s != null && s.rider instanceof Player p ? p : null;
        // A moving model carries no solid blocks.
        if (driver != null && mover == null) {
            // Barriers are cleared before steering starts.
            clearSolid();
            engine.mover(this, engine.brainFor(this, d));
            // Forces the next layout, which fills barriers only while mover is null.
            laidOut = null;
        }
        if (mover != null) mover.drive(driver, d);
    }

    /** Remove riders' mounts, the hitboxes and the head display. */
    void removeParts() {
        for (String seat : new ArrayList<>(seated.keySet())) {
            Seated s = seated.remove(seat);
            engine.disown(s.mount);
            // No dismount event is fired here, and forcing keeps the rider's own leave from being
            // handled.
            this.forcing = true;
            try {
                s.mount.removePassenger(s.rider);
            } finally {
                this.forcing = false;
            }
            s.mount.remove();
            if (s.rider instanceof Player p) {
                for (org.bukkit.entity.Interaction b : boxes) p.showEntity(engine.plugin(), b);
            }
        }
        for (org.bukkit.entity.Interaction b : boxes) { engine.disown(b); b.remove(); }
        boxes.clear();
        if (head != null) {
            engine.disown(head);
            head.remove();
            head = null;
            animator.head = null;
        }
        laidOut = null;
    }

    // ---- API surface -------------------------------------------------------

    @Override public Model model() { return model; }
    @Override public ItemDisplay display() { return display; }
    @Override public Location location() { return display.getLocation(); }

    @Override
    public void teleport(Location at) {
        // Keep the yaw, level the pitch.
        Location to = at.clone();
        to.setPitch(0);
        display.teleport(to);
        // The head display shares the root location, so it is moved with it.
        if (head != null) head.teleport(to);
    }

    @Override
    public void state(String state) {
        // Unknown or null states are ignored. The animator moves toward desired on its next tick.
        if (state == null || !model.manifest.states.containsKey(state)) return;
        this.desired = state;
        // Persisted only for persistent displays.
        if (display.isPersistent())
            display.getPersistentDataContainer().set(STATE, PersistentDataType.STRING, state);
    }

    @Override public String state() { return animator.state(); }
    @Override public boolean settledIn(String state) { return animator.settledIn(state); }

    @Override
    public long phase() {
        return animator.loopPhase(display.getWorld().getGameTime());
    }

    @Override
    public Location point(String name, int leadTicks) {
        float[] m = animator.point(name, display.getWorld().getGameTime() + leadTicks);
        if (m == null) return null;
        return toWorld(new double[]{m[0], m[1], m[2]}, true);
    }

    @Override public double scale() { return scale; }

    @Override
    public void scale(double s) {
        // Clamped to at least 0.01, so a zero or negative scale never reaches the transforms.
        this.scale = Math.max(0.01, s);
        applyBody();
        // A bent head is left alone. The next look tick rewrites it with the new scale.
        if (head != null && !bent) head.setTransformation(scaled());
        if (display.isPersistent())
            display.getPersistentDataContainer().set(SCALE, PersistentDataType.DOUBLE, this.scale);
        // The scale is part of the layout key, so the boxes follow.
        layOut();
    }

    @Override public boolean persistent() { return display.isPersistent(); }
    @Override public boolean valid() { return !removed && display.isValid(); }

    @Override
    public void remove() {
        // Calling remove again does nothing.
        if (removed) return;
        // The event fires before removed is set, so listeners still see a valid instance.
        engine.callEvent(new ModelRemoveEvent(this));
        removed = true;
        removeParts();
        // Runs before the display is removed, while the SOLID key can still be cleared from its
        // data.
        clearSolid();
        if (mover != null) mover.removeBrain();
        display.remove();
    }

    boolean removed() { return removed; }
}
