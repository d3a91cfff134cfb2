package ai.resourcepack.engine3d.effects;

import ai.resourcepack.engine3d.api.EffectInstance;
import ai.resourcepack.engine3d.api.Particle;
import ai.resourcepack.engine3d.bake.ObjCubed;
import ai.resourcepack.engine3d.runtime.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The effect library. Effects live in the <code>effects</code> folder as
 *  {@code .glsl} files; spawning places one TextDisplay showing the effect
 *  marker glyph. Also owns pooled, simulated particles: effect instances that
 *  carry a velocity, drag and lift through their life, and whose TextDisplay
 *  is kept for reuse once they end. */
public final class Effects {

    static final String FONT = "3dengine:effects";
    static final String MARKER = "\ue000";

    private final Path folder;
    private final Logger log;
    private Map<String, Integer> index = Map.of();
    private final List<ParticleImpl> particles = new ArrayList<>();
    /** Idle effect instances kept for reuse, by effect name. */
    private final Map<String, ArrayDeque<EffectImpl>> idle = new HashMap<>();
    /** Tick an idle entry was parked at, so tick() can cull the long tail. */
    private final Map<EffectImpl, Long> idleSince = new HashMap<>();
    private long ticks;

    public Effects(Path folder, Logger log) {
        this.folder = folder;
        this.log = log;
    }

    public record Linked(Map<String, Integer> index, Map<String, byte[]> files, List<String> errors) {}

    /** Link the effects folder into shader sources plus the glyph's font file. */
    public Linked link(ClassLoader jar) throws IOException {
        // The folder is created first so the walk does not fail when it is missing.
        Files.createDirectories(folder);
        List<EffectLinker.Effect> effects = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        Map<String, Integer> names = new LinkedHashMap<>();
        try (Stream<Path> s = Files.walk(folder)) {
            // Paths are sorted so the same folder always yields the same index for each effect.
            for (Path p : s.filter(f -> f.toString().toLowerCase(Locale.ROOT).endsWith(".glsl")).sorted().toList()) {
                String rel = folder.relativize(p).toString().replace('\\', '/');
                // This drops the 5-character ".glsl" suffix, lowercases, and turns each run of
                // other characters into "_". For example, "Fire Ball.glsl" becomes "fire_ball".
                String name = rel.substring(0, rel.length() - 5)
                        .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]+", "_");
                String glsl = Files.readString(p);
                List<String> problems = EffectLinker.problems(glsl);
                if (!problems.isEmpty()) {
                    errors.add("effect " + name + ": " + String.join("; ", problems));
                    continue;
                }
                // Indices run 0..254 so each fits the green byte of the marker colour. Files that
                // fail the linker checks are skipped before this test, so they never take a slot.
                if (effects.size() >= 255) { errors.add("effect " + name + ": over 255 effects"); continue; }
                names.put(name, effects.size());
                effects.add(new EffectLinker.Effect(name, glsl));
            }
        }

        Map<String, byte[]> files = new LinkedHashMap<>();
        // With no valid effects, no shader or font files are produced.
        if (!effects.isEmpty()) {
            String vsh = resource(jar, "shader-src/text.vsh");
            String fsh = resource(jar, "shader-src/text.fsh");
            files.put("assets/minecraft/shaders/core/text.vsh",
                    EffectLinker.vertex(vsh).getBytes(StandardCharsets.UTF_8));
            files.put("assets/minecraft/shaders/core/text.fsh",
                    EffectLinker.fragment(fsh, effects).getBytes(StandardCharsets.UTF_8));
            files.put("assets/3dengine/textures/font/effect_marker.png",
                    ObjCubed.png(EffectLinker.GLYPH_TEXELS, EffectLinker.GLYPH_TEXELS,
                            EffectLinker.markerTexture()));
            // The single glyph listed here is the same character as MARKER.
            String font = "{\"providers\":[{\"type\":\"bitmap\","
                    + "\"file\":\"3dengine:font/effect_marker.png\",\"height\":" + EffectLinker.GLYPH_HEIGHT
                    + ",\"ascent\":" + EffectLinker.GLYPH_ASCENT + ","
                    + "\"chars\":[\"\\ue000\"]}]}";
            files.put("assets/3dengine/font/effects.json", font.getBytes(StandardCharsets.UTF_8));
        }
        return new Linked(names, files, errors);
    }

    private static String resource(ClassLoader jar, String path) throws IOException {
        try (InputStream in = jar.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing " + path + " in the jar");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Commit a fresh link set. */
    public void use(Map<String, Integer> fresh) { index = Map.copyOf(fresh); }

    public Set<String> names() { return index.keySet(); }

    public EffectInstance spawn(String name, Location at, double size) {
        return spawn(name, at, size, false, t -> {});
    }

    public EffectInstance spawn(String name, Location at, double size, boolean viewModel, Consumer<TextDisplay> before) {
        Integer id = index.get(name);
        if (id == null) throw new IllegalArgumentException("No effect called " + name);
        int blue = viewModel ? EffectLinker.SIGNATURE_BLUE_VIEW_MODEL : EffectLinker.SIGNATURE_BLUE;
        // Red is fixed at 0xFD, green carries the effect index and blue is 250 for world effects
        // or 251 for view-model ones. For example, index 3 in the world gives 0xFD03FA. The
        // 255-effect cap in link keeps the index within the one green byte.
        int rgb = (EffectLinker.SIGNATURE_RED << 16) | (id << 8) | blue;
        TextDisplay d = Platform.CURRENT.spawnText(at, MARKER, FONT, rgb, t -> {
            // caller mods run before the defaults, so the defaults win on
            // the fields set below
            before.accept(t);
            t.setBillboard(Display.Billboard.CENTER);
            t.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            t.setDefaultBackground(false);
            t.setShadowed(false);
            t.setSeeThrough(false);
            t.setLineWidth(1000);
            t.setViewRange(2);
            t.setPersistent(false);
            t.setBrightness(null);
            t.addScoreboardTag("3dengine");
            t.setTransformation(scaled(size));
        });
        EffectImpl e = new EffectImpl(name, d, size);
        // Sets the starting opacity to 27, since the cached opacity is still -1.
        e.param(0);
        return e;
    }

    private static Transformation scaled(double s) {
        float f = (float) s;
        return new Transformation(new Vector3f(), new Quaternionf(),
                new Vector3f(f, f, f), new Quaternionf());
    }

    /** A live effect instance: one TextDisplay posed in world space. */
    static final class EffectImpl implements EffectInstance {
        private final String name;
        private final TextDisplay display;
        private double size;
        /**
         * Starts at -1 so the first param call always writes an opacity.
         */
        private int opacity = -1;

        EffectImpl(String name, TextDisplay display, double size) {
            this.name = name;
            this.display = display;
            this.size = size;
        }

        @Override public String effect() { return name; }
        @Override public TextDisplay display() { return display; }
        @Override public Location location() { return display.getLocation(); }

        @Override public void teleport(Location at, int ticks) {
            // Teleport smoothing is clamped to 0..59 ticks.
            display.setTeleportDuration(Math.max(0, Math.min(59, ticks)));
            display.teleport(at);
        }

        @Override public double size() { return size; }

        @Override public void size(double blocks, int ticks) {
            // A change of under 1e-4 is skipped only for timed resizes. A 0-tick call always
            // reapplies, so snaps such as the one in retire always take effect.
            if (Math.abs(blocks - size) < 1e-4 && ticks != 0) return;   // no churn
            size = blocks;
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(Math.max(0, ticks));
            display.setTransformation(scaled(blocks));
        }

        /** Maps the param in [0, 1] onto text opacity 27..255. */
        @Override public void param(double value) {
            // The param is clamped to [0, 1] first, so 0.5 gives 27 + 114 = 141. The byte cast
            // keeps the low 8 bits, so values over 127 go out as negative bytes.
            int o = EffectLinker.PARAM_FLOOR
                    + (int) Math.round(Math.max(0, Math.min(1, value)) * (255 - EffectLinker.PARAM_FLOOR));
            if (o == opacity) return;
            opacity = o;
            display.setTextOpacity((byte) o);
        }

        @Override public boolean valid() { return display.isValid(); }
        @Override public void remove() { display.remove(); }
    }

    /** Project motion: spawn (or recycle) an effect, carry it by velocity,
     *  drag and lift, and retire it when the life is up. */
    public Particle particle(String name, Location at, Vector velocity, Particle.Options o) {
        // particles always start with zero yaw and pitch
        Location start = at.clone();
        start.setYaw(0f);
        start.setPitch(0f);
        EffectImpl e = reuse(name, start);
        if (e != null) {
            // A 0-tick teleport and resize make a recycled display jump to its new spot and size
            // instead of gliding from where it was parked.
            e.teleport(start, 0);
            e.size(o.startSize, 0);
        } else {
            e = (EffectImpl) spawn(name, start, o.startSize);
        }
        e.param(o.startParam);
        // The velocity is cloned because drag and lift mutate it in place, and the caller's vector
        // should stay unchanged.
        ParticleImpl p = new ParticleImpl(e, start, velocity.clone(), o);
        particles.add(p);
        return p;
    }

    /** Claim an idle instance of <code>name</code> near <code>at</code>, or null. */
    private EffectImpl reuse(String name, Location at) {
        ArrayDeque<EffectImpl> pool = idle.get(name);
        if (pool == null) return null;
        java.util.Iterator<EffectImpl> it = pool.iterator();
        while (it.hasNext()) {
            EffectImpl e = it.next();
            // Displays removed elsewhere are dropped from the pool here as they are met.
            if (!e.valid()) { it.remove(); idleSince.remove(e); continue; }
            Location l = e.location();
            // only reuse instances in the same world within 48 blocks
            if (l.getWorld() != at.getWorld() || l.distanceSquared(at) > 48 * 48) continue;
            it.remove();
            idleSince.remove(e);
            return e;
        }
        return null;
    }

    /** Take an ended particle out of play but keep its TextDisplay for reuse. */
    private void retire(EffectImpl e) {
        if (!e.valid()) return;            // entity is already gone - nothing to keep
        e.size(0, 0);                      // hide it while idle
        idle.computeIfAbsent(e.effect(), k -> new ArrayDeque<>()).add(e);
        idleSince.put(e, ticks);
    }

    /** Advance every live particle one tick and reap the dead. */
    public void tick() {
        ticks++;
        // A copy is walked, since a particle's hooks may set off new particles; those move from
        // the next tick.
        for (ParticleImpl p : new ArrayList<>(particles)) {
            // The particle leaves the live list before retire parks its display in the idle pool.
            if (!p.step()) { particles.remove(p); retire(p.effect); }
        }
        // every 40 ticks, remove instances that have been idle for over 200 ticks
        if (ticks % 40 == 0) {
            long now = ticks;
            for (ArrayDeque<EffectImpl> pool : idle.values())
                pool.removeIf(e -> {
                    Long since = idleSince.get(e);
                    if (since != null && now - since > 200) { idleSince.remove(e); e.remove(); return true; }
                    return false;
                });
        }
    }

    /** Remove every live and idle particle TextDisplay. */
    public void clear() {
        for (ParticleImpl p : particles) p.effect.remove();
        particles.clear();
        for (ArrayDeque<EffectImpl> pool : idle.values()) pool.forEach(EffectImpl::remove);
        idle.clear();
        idleSince.clear();
    }

    /** A simulated particle: euler position, size and param lerp, and block
     *  collision. A blocked move backs up to the last open spot, zeroes the
     *  velocity and marks the particle stuck until a new velocity is set. */
    static final class ParticleImpl implements Particle {
        final EffectImpl effect;
        final Location at;
        Vector velocity;
        final Options o;
        int age;
        boolean dead, stuck;

        ParticleImpl(EffectImpl effect, Location at, Vector velocity, Options o) {
            this.effect = effect;
            this.at = at;
            this.velocity = velocity;
            this.o = o;
        }

        /** @return false once this particle should be retired */
        boolean step() {
            if (dead || !effect.valid()) return false;
            age++;
            // Age is raised before this test, so a particle with life 1 ends on its first step.
            // Progress therefore never reaches 1 on a frame that is drawn.
            if (age >= o.life) { return false; }
            if (!stuck) {
                Vector v = velocity;
                Location next = at.clone().add(v);
                if (o.collide && hits(at, next)) {
                    // advance in eighth steps of the velocity up to the last open spot
                    stuck = true;
                    Location back = at.clone();
                    // If the first eighth step is already solid, back stays at the current spot.
                    // Otherwise it is the furthest open probe.
                    for (int i = 0; i < 8; i++) {
                        Location probe = back.clone().add(v.clone().multiply(0.125));
                        if (solid(probe.getBlock())) break;
                        back = probe;
                    }
                    at.setX(back.getX()); at.setY(back.getY()); at.setZ(back.getZ());
                    velocity = new Vector();
                    if (o.onHit != null) o.onHit.accept(this);
                } else {
                    at.setX(next.getX()); at.setY(next.getY()); at.setZ(next.getZ());
                }
                // Drag and lift act after the move. After a hit they start from the zeroed
                // velocity, which is not used again while the particle is stuck.
                velocity.multiply(o.drag);
                velocity.setY(velocity.getY() + o.lift);
            } else if (o.lift != 0) {
                // stuck: drift by four times the lift if that spot is open
                Location up = at.clone().add(0, o.lift * 4, 0);
                if (!solid(up.getBlock())) at.setY(up.getY());
            }
            double t = progress();
            // One-tick interpolation and teleports let the client smooth between simulation steps.
            effect.size(o.startSize + (o.endSize - o.startSize) * t, 1);
            effect.param(o.startParam + (o.endParam - o.startParam) * t);
            effect.teleport(at, 1);
            if (o.onTick != null) o.onTick.accept(this);
            // onTick may call remove(), which ends the particle on this same step.
            return !dead;
        }

        /** True if the run from <code>from</code> to <code>to</code> passes
         *  through a solid block (passable blocks and liquids do not count). */
        private static boolean hits(Location from, Location to) {
            double d = from.distance(to);
            // The path is sampled every quarter block, excluding the start and including the end.
            // For example, a move of 1.1 blocks gives ceil(4.4) = 5 samples.
            int steps = Math.max(1, (int) Math.ceil(d / 0.25));
            for (int i = 1; i <= steps; i++) {
                Location p = from.clone().add(to.clone().subtract(from).toVector()
                        .multiply((double) i / steps));
                if (solid(p.getBlock())) return true;
            }
            return false;
        }

        private static boolean solid(Block b) { return !b.isPassable() && !b.isLiquid(); }

        @Override public EffectInstance effect() { return effect; }
        @Override public Location location() { return at.clone(); }
        @Override public Vector velocity() { return velocity.clone(); }
        /**
         * Setting a velocity frees a stuck particle so it moves again on the next step.
         */
        @Override public void velocity(Vector v) { velocity = v.clone(); stuck = false; }
        @Override public int age() { return age; }
        /**
         * Math.max(1, ...) keeps a life of zero from dividing by zero.
         */
        @Override public double progress() { return Math.min(1, (double) age / Math.max(1, o.life)); }
        @Override public double size() { return effect.size(); }
        @Override public boolean alive() { return !dead && age < o.life && effect.valid(); }
        @Override public void remove() { dead = true; }
    }
}
