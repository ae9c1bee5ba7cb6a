/*
 * Stand-in for the game's Entity: an id, a type, a level, and the previous and current position
 * and yaw of one game tick, which the renderer interpolates by partialTick.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType type;
    private final Level level;
    private final int id;
    public float yRotO;
    private double xo;
    private double yo;
    private double zo;
    private double x;
    private double y;
    private double z;
    private float yRot;

    public Entity(final EntityType type, final Level level, final int id) {
        this.type = type;
        this.level = level;
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public EntityType getType() {
        return this.type;
    }

    public Level level() {
        return this.level;
    }

    /**
     * One game tick of movement: the current position and yaw become the previous ones.
     */
    public void moveTo(final double x, final double y, final double z, final float yRot) {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.yRotO = this.yRot;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
    }

    public Vec3 getPosition(final float partialTick) {
        return new Vec3(this.xo + (this.x - this.xo) * partialTick, this.yo + (this.y - this.yo) * partialTick,
                this.zo + (this.z - this.zo) * partialTick);
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public float getYRot() {
        return this.yRot;
    }
}
