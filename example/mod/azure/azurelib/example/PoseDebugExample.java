package mod.azure.azurelib.example;

import java.util.List;
import java.util.UUID;

import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug.Source;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug.Tracker;
import mod.azure.azurelib.model.AzBone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Plays the callers' part (pose layer, animator, hitbox capture, networking) for one orb on a
 * client and a server level, so that every kind of line the pose debug writes shows on the console.
 * The switches that system properties set are left alone, except the spring trace, turned on here.
 */
public final class PoseDebugExample {
    private PoseDebugExample() {
    }

    public static void main(final String[] args) {
        AzPoseDebug.enableFor("azurelib:orb");
        AzPoseDebug.setSpringTrace(true);
        final Level clientLevel = new Level(true);
        final Level serverLevel = new Level(false);
        final Entity orb = new Entity(new EntityType("azurelib:orb"), clientLevel, 1);
        final Entity drake = new Entity(new EntityType("azurelib:drake"), clientLevel, 2);
        System.out.println("enabled=" + AzPoseDebug.isEnabled() + ", azurelib:drake traced="
                + AzPoseDebug.isTracked(drake) + ", begin for it gives " + AzPoseDebug.begin(drake, 0.5F, 1.0D, 1.0D, false));

        final AzBone head = new AzBone("head");
        final AzBone tail = new AzBone("tail");
        final List<AzPoseBone> bones = List.of(new AzPoseBone(head), new AzPoseBone(tail));
        AzPoseDebug.animatorCreated(orb, new Object());
        orb.moveTo(0.0D, 64.0D, 0.0D, 0.0F);

        // One rendered evaluation per game tick while the orb walks and turns slowly
        final Source previous = AzPoseDebug.pushSource(Source.RENDER);
        double animTime = 0.0D;
        for (int tick = 0; tick <= 120; tick++) {
            clientLevel.setGameTime(24000L + tick);
            AzPoseDebug.clientTick(24000L + tick);
            // At tick 10 it teleports 5 blocks and turns 120 degrees
            final double x = tick * 0.1D + (tick >= 10 ? 5.0D : 0.0D);
            orb.moveTo(x, 64.0D, 0.0D, tick + (tick >= 10 ? 120.0F : 0.0F));
            // At tick 50 the animation skips 15 ticks ahead
            final boolean discontinuous = tick == 0 || tick == 50;
            final double gap = tick == 50 ? 15.0D : 1.0D;
            animTime += gap;
            // The head snaps a quarter turn at tick 20; the tail is broken for one evaluation at 25
            head.setRotation(0.0F, tick >= 20 ? 1.5707964F : 0.0F, 0.0F);
            tail.setRotation(tick == 25 ? Float.NaN : 0.1F, 0.0F, 0.0F);
            final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, animTime, gap, discontinuous);
            tracker.modifier("follow", 0.75F, false);
            // The tail spring lags too far behind from tick 30 to 59: one line, then repeats throttled
            tracker.spring("tail", tick == 10 ? 5.0F : 0.05F, 0.2F, tick >= 30 && tick < 60 ? 2.5F : 0.4F, 1.0F,
                    false, true, 0, 0, 0, 4, 20.0F, 0, 0);
            // The look-at target comes within 0.01 blocks of the head at tick 70 and is lost at 80
            tracker.lookAt("head", tick != 80, tick == 70 ? 0.01F : 3.0F, true);
            AzPoseDebug.end(tracker, bones);
            if (tick == 40) {
                // A hitbox capture evaluates the same animTime again offscreen
                final Source render = AzPoseDebug.pushSource(Source.OFFSCREEN);
                AzPoseDebug.end(AzPoseDebug.begin(orb, 0.0F, animTime, 0.0D, false), bones);
                AzPoseDebug.popSource(render);
            }
        }
        AzPoseDebug.popSource(previous);
        AzPoseDebug.offscreenPose(orb, 24120L, 24120L);
        AzPoseDebug.modelRebound(orb, new Object(), new Object());
        AzPoseDebug.animatorCreated(orb, new Object());

        // Client ticks: a normal step, a jump, then a level change
        AzPoseDebug.clientTick(24121L);
        AzPoseDebug.clientTick(24130L);
        AzPoseDebug.clientTick(5L);

        // The server hears from two clients, 30 ticks apart, then rejects the first one's reports
        final Entity serverOrb = new Entity(new EntityType("azurelib:orb"), serverLevel, 1);
        final UUID first = UUID.nameUUIDFromBytes("first".getBytes());
        final UUID second = UUID.nameUUIDFromBytes("second".getBytes());
        serverLevel.setGameTime(200L);
        AzPoseDebug.serverReportAccepted(serverOrb, first, 9.0D, 4);
        serverLevel.setGameTime(230L);
        AzPoseDebug.serverReportAccepted(serverOrb, second, 16.0D, 4);
        for (final long gameTime : new long[]{230L, 235L, 250L}) {
            serverLevel.setGameTime(gameTime);
            AzPoseDebug.serverReportRejected(serverOrb, first, "not the tracking client");
        }
        AzPoseDebug.setEnabled(false);
    }
}
