// Stand-in for a server's mobs (wolf, horse): awareness, Paper's pathfinder, and the physics of
// a living entity.
package stubserver;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Wolf;

import stubserver.api.SimpleAttribute;

/** A mob; unaware, it neither follows a path nor runs goals, but still falls and slides. */
abstract class StubMob extends LivingBase implements Mob {
    private final StubPathfinder pathfinder = new StubPathfinder(this);
    private boolean aware = true;

    StubMob(StubWorld world, EntityType type, Location at) {
        super(world, type, at, null);
        attributes.put(Attribute.FOLLOW_RANGE, new SimpleAttribute(16));
    }

    @Override
    void tick() {
        if (aware && vehicle == null) pathfinder.step();
        super.tick();
    }

    @Override
    double eyeHeight() {
        return height() * 0.85;
    }

    @Override
    public void setAware(boolean aware) {
        this.aware = aware;
    }

    @Override
    public boolean isAware() {
        return aware;
    }

    @Override
    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    /** A wolf: a small mob. */
    static final class WolfImpl extends StubMob implements Wolf {
        WolfImpl(StubWorld world, Location at) {
            super(world, EntityType.WOLF, at);
        }

        @Override
        double width() {
            return 0.6;
        }

        @Override
        double height() {
            return 0.85;
        }
    }

    /** A horse: a big mob. */
    static final class HorseImpl extends StubMob implements Horse {
        HorseImpl(StubWorld world, Location at) {
            super(world, EntityType.HORSE, at);
        }

        @Override
        double width() {
            return 1.3965;
        }

        @Override
        double height() {
            return 1.6;
        }
    }
}
