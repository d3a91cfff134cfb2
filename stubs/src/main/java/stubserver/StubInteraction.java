// Stand-in for a server's interaction entity: an invisible box players click and hit.
package stubserver;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;

/** A clickable box, width by height, standing on its position. */
final class StubInteraction extends BaseEntity implements Interaction {
    private float width = 1;
    private float height = 1;
    private boolean responsive;

    StubInteraction(StubWorld world, Location at) {
        super(world, EntityType.INTERACTION, at, null);
    }

    @Override
    double width() {
        return width;
    }

    @Override
    double height() {
        return height;
    }

    @Override
    public float getInteractionWidth() {
        return width;
    }

    @Override
    public void setInteractionWidth(float width) {
        this.width = width;
    }

    @Override
    public float getInteractionHeight() {
        return height;
    }

    @Override
    public void setInteractionHeight(float height) {
        this.height = height;
    }

    @Override
    public boolean isResponsive() {
        return responsive;
    }

    @Override
    public void setResponsive(boolean responsive) {
        this.responsive = responsive;
    }
}
