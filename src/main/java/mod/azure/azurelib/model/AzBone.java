package mod.azure.azurelib.model;

/**
 * A named bone of a baked model with its current rotation in radians.
 */
public class AzBone {
    private final String name;
    private float rotX;
    private float rotY;
    private float rotZ;

    public AzBone(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public float getRotX() {
        return this.rotX;
    }

    public float getRotY() {
        return this.rotY;
    }

    public float getRotZ() {
        return this.rotZ;
    }

    public void setRotation(final float x, final float y, final float z) {
        this.rotX = x;
        this.rotY = y;
        this.rotZ = z;
    }
}
