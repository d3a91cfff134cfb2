// Stand-in for the Bukkit API's Display: the transformation, interpolation and look shared by
// item and text displays.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** An entity that only draws something. */
public interface Display extends Entity {

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getInterpolationDuration();

    void setInterpolationDuration(int ticks);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    int getTeleportDuration();

    void setTeleportDuration(int ticks);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    Brightness getBrightness();

    /** null uses the light where the display is. */
    void setBrightness(Brightness brightness);

    float getViewRange();

    void setViewRange(float range);

    /** Which axes turn to face the viewer. */
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /** A fixed block and sky light level. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }
}
