package ai.resourcepack.engine3d.api;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/** A drifting visual backed by an effect. */
public interface Particle {

    /** The effect the particle carries. */
    EffectInstance effect();

    Location location();

    Vector velocity();

    /** Change the velocity mid-flight. */
    void velocity(Vector velocity);

    int age();

    /** The fraction of lifetime elapsed. */
    double progress();

    /** The current size. */
    double size();

    boolean alive();

    /** Retire early. */
    void remove();

    /** A particle's shape: lifetime, drift, growth, collision and hooks. */
    final class Options {
        /** Lifetime in ticks. */
        public int life = 20;

        /** Size at birth. */
        public double startSize = 0.5;

        /** Size at the end of its life. */
        public double endSize = 1.5;

        /** Per-tick velocity retention (0.92 sheds 8% a tick). */
        public double drag = 0.92;

        /** Vertical velocity change per tick. */
        public double lift = 0.0;

        /** Whether the particle stops on touching a solid block. */
        public boolean collide = true;

        /** Effect parameter at birth and at the end of its life. */
        public double startParam = 0.0;
        /**
         * With the defaults, the parameter runs from 0.0 at birth to 1.0 at the end of the
         * particle's life.
         */
        public double endParam = 1.0;

        /** Per-tick hook. */
        public Consumer<Particle> onTick;

        /** Hook for when the particle hits a block. */
        public Consumer<Particle> onHit;

        /**
         * Each setter returns this, so options chain, e.g. new Options().life(40).size(0.2, 1.0);
         * the public fields can also be set directly.
         */
        public Options life(int ticks) { this.life = ticks; return this; }
        public Options size(double start, double end) { this.startSize = start; this.endSize = end; return this; }
        /**
         * keep is the part that stays, not the part lost: drag(0.92) leaves 0.92^10 ≈ 0.43 of the
         * speed after 10 ticks, and 1.0 never slows the particle.
         */
        public Options drag(double keep) { this.drag = keep; return this; }
        public Options lift(double perTick) { this.lift = perTick; return this; }
        public Options collide(boolean c) { this.collide = c; return this; }
        public Options param(double start, double end) { this.startParam = start; this.endParam = end; return this; }
        /**
         * Only one hook of each kind is held; a second call replaces the first.
         */
        public Options onTick(Consumer<Particle> f) { this.onTick = f; return this; }
        public Options onHit(Consumer<Particle> f) { this.onHit = f; return this; }
    }
}
