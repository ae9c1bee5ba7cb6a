package mod.azure.azurelib.animation.pose;

import mod.azure.azurelib.model.AzBone;

import org.jetbrains.annotations.Nullable;

/**
 * One bone touched by a pose evaluation: the model bone it poses, or null when it poses none.
 */
public record AzPoseBone(@Nullable AzBone bone) {
}
