// Stand-in for the Bukkit API's Transformation: a display entity's translation, left rotation,
// scale and right rotation.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A display's transformation; the parts are copied in and out, as in Bukkit. */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    public Quaternionf getLeftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public Quaternionf getRightRotation() {
        return new Quaternionf(rightRotation);
    }
}
