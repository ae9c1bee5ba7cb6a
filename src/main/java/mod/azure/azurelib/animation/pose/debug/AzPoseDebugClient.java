package mod.azure.azurelib.animation.pose.debug;

/**
 * The client side's part of the pose diagnostics: the tag that labels client-side lines.
 */
public final class AzPoseDebugClient {
    private AzPoseDebugClient() {
        throw new UnsupportedOperationException();
    }

    /**
     * The environment tag of client-side entities in log labels, as in {@code [type#id/client]}.
     */
    public static String environment() {
        return "client";
    }
}
