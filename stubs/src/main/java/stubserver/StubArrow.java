// Stand-in for a server's arrow: a projectile that remembers who shot it; it does not fly.
package stubserver;

import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.projectiles.ProjectileSource;

/** An arrow, for projectile hits. */
final class StubArrow extends BaseEntity implements Arrow {
    private ProjectileSource shooter;

    StubArrow(StubWorld world, Location at) {
        super(world, EntityType.ARROW, at, null);
    }

    @Override
    double width() {
        return 0.5;
    }

    @Override
    double height() {
        return 0.5;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource source) {
        this.shooter = source;
    }
}
