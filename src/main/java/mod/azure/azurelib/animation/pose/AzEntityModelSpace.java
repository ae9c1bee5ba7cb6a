package mod.azure.azurelib.animation.pose;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * The space an entity's model is posed in: the model turns with the entity's render yaw.
 */
public final class AzEntityModelSpace {
    private AzEntityModelSpace() {
        throw new UnsupportedOperationException();
    }

    /**
     * The yaw in degrees that the model is turned to at {@code partialTick}, interpolated from the
     * previous tick's yaw to the current one the short way, so 170 to -170 passes through 180.
     */
    public static float renderYaw(final Entity entity, final float partialTick) {
        return entity.yRotO + partialTick * Mth.wrapDegrees(entity.getYRot() - entity.yRotO);
    }
}
