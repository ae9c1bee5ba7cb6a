/*
 * Stand-in for the game's Mth: only the angle wrapping that the pose debug code calls.
 */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /**
     * Wraps an angle in degrees into [-180, 180), e.g. 343.77 gives -16.23 and -358 gives 2.
     */
    public static float wrapDegrees(final float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
