package ai.resourcepack.engine3d.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * The public surface of 3D Engine. Obtain it with {@link #get()}.
 */
public interface Engine3D {

    /** The running engine. Throws if the plugin isn't enabled. */
    static Engine3D get() {
        // The volatile field is read once, so the null check and the return see the same value
        // even if onDisable clears it in between.
        Engine3D engine = Holder.engine;
        // Thrown before onEnable has set the holder and after onDisable has cleared it.
        if (engine == null) throw new IllegalStateException("3D Engine is not enabled");
        return engine;
    }

    /** Whether the engine has finished loading its models. */
    boolean ready();

    /** Run {@code task} once the engine is {@link #ready()}. */
    void whenReady(Runnable task);

    /** Look up a loaded model by name. */
    Optional<Model> model(String name);

    /** Every loaded model. */
    Collection<Model> models();

    /** Spawn a model at {@code at}. */
    ModelInstance spawn(String model, Location at);

    /** Place a fixture: like {@link #spawn}, for static scenery. */
    ModelInstance place(String model, Location at);

    /**
     * A {@link Mover} for the model instance.
     *
     * @param brain the type of the mob propelling it
     */
    Mover mover(ModelInstance body, EntityType brain);

    /** Build an item showing the model in one of its states. */
    ItemStack item(String model, String state);

    /** The names of every loaded effect. */
    Set<String> effects();

    /**
     * Play an effect at a location.
     *
     * @param size overall scale multiplier
     */
    EffectInstance effect(String name, Location at, double size);

    /**
     * Play an effect at a location, with {@code except} excluded.
     *
     * @param size overall scale multiplier
     */
    EffectInstance effect(String name, Location at, double size, Player except);

    /**
     * Play an effect as a view model for {@code viewer}.
     *
     * @param size overall scale multiplier
     */
    EffectInstance viewModelEffect(String name, Player viewer, Location at, double size);

    /** Set a particle drifting with the given velocity, shaped by the options. */
    Particle particle(String name, Location at, Vector velocity, Particle.Options options);

    /** Every live instance. */
    Collection<ModelInstance> instances();

    /** The instance belonging to this entity, if any. */
    Optional<ModelInstance> instance(Entity entity);

    /** Where the models folder lives on disk. */
    Path modelsFolder();

    /** Set by the plugin on enable, cleared on disable. */
    final class Holder {
        /**
         * Volatile, so a value set on the server thread is seen by any thread that calls get().
         */
        static volatile Engine3D engine;
        private Holder() {}
        /**
         * Passing null makes get() throw until the next set.
         */
        public static void set(Engine3D e) { engine = e; }
    }
}
