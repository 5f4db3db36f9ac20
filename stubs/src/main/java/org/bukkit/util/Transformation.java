// Stand-in for the game server API (org.bukkit.util): a display entity's translation, rotations and scale.
package org.bukkit.util;

import java.util.Objects;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Holds the given objects themselves, so changing them changes this transformation. */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * A null argument throws NullPointerException here, while Bukkit throws
     * IllegalArgumentException. Bukkit also has a constructor taking AxisAngle4f rotations, which
     * this stub lacks.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = Objects.requireNonNull(translation, "translation");
        this.leftRotation = Objects.requireNonNull(leftRotation, "leftRotation");
        this.scale = Objects.requireNonNull(scale, "scale");
        this.rightRotation = Objects.requireNonNull(rightRotation, "rightRotation");
    }

    public Vector3f getTranslation() {
        return translation;
    }

    public Quaternionf getLeftRotation() {
        return leftRotation;
    }

    public Vector3f getScale() {
        return scale;
    }

    public Quaternionf getRightRotation() {
        return rightRotation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Transformation))
            return false;
        Transformation t = (Transformation) o;
        return translation.equals(t.translation) && leftRotation.equals(t.leftRotation) && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation + ", leftRotation=" + leftRotation + ", scale=" + scale + ", rightRotation=" + rightRotation + "}";
    }
}
