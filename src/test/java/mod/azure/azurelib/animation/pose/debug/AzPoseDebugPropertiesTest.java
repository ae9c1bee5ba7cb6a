/*
 * Checks that pose-debug switches set as system properties before AzPoseDebug loads become its
 * starting state. The static block sets them, and the test reads the state line printed on
 * enabling. It then runs two render evaluations of an orb and counts which warnings the property
 * thresholds let through.
 */
package mod.azure.azurelib.animation.pose.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug.Tracker;
import mod.azure.azurelib.model.AzBone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (Surefire's reuseForks=false), so the properties are set before the
 * class loads.
 */
class AzPoseDebugPropertiesTest {
    static {
        System.setProperty("azurelib.debug.pose", "true");
        System.setProperty("azurelib.debug.pose.verbose", "true");
        System.setProperty("azurelib.debug.pose.springTrace", "true");
        // A negative interval, yet both evaluations below, one tick apart, still print a trace
        // line.
        System.setProperty("azurelib.debug.pose.springTraceInterval", "-5");
        System.setProperty("azurelib.debug.pose.interval", "5");
        // Padded with spaces; the 90-degree head turn below stays unreported, which fits a
        // threshold of 100.
        System.setProperty("azurelib.debug.pose.boneJump", " 100 ");
        System.setProperty("azurelib.debug.pose.springShift", "0.5");
        // Not a number, yet the 1.6 speed below is still warned twice.
        System.setProperty("azurelib.debug.pose.springSpeed", "fast");
        System.setProperty("azurelib.debug.pose.springLag", "3");
        // Appears in the state line as [test:orb]: trimmed, lower-cased, blank entries dropped.
        System.setProperty("azurelib.debug.pose.filter", " Test:Orb ,,");
    }

    @Test
    void startUpPropertiesSetTheSwitches() {
        final LogLines log = LogLines.attach();
        assertTrue(AzPoseDebug.isEnabled());
        // Enabling while already on still prints the state line that is asserted next.
        AzPoseDebug.setEnabled(true);
        log.assertHas("Pose debug enabled (filter=[test:orb], verbose=true, springTrace=true, summary every 5 ticks)");

        final Entity orb = new Entity(new EntityType("test:orb"), new Level(true), 1);
        final AzBone head = new AzBone("head");
        AzPoseDebug.pushSource(AzPoseDebug.Source.RENDER);
        for (final double animTime : new double[]{1.0D, 2.0D}) {
            final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, animTime, 1.0D, false);
            tracker.spring("tail", 0.7F, 1.6F, 2.5F, 1.0F, false, true, 0, 0, 0, 3, 0.0F, 0, 0);
            AzPoseDebug.end(tracker, List.of(new AzPoseBone(head)));
            // Turned after the first end, so only the second evaluation sees a 90-degree change.
            head.setRotation(0.0F, (float) (Math.PI / 2), 0.0F);
        }
        log.assertCount(2, "springs shifted 0.700 blocks");
        log.assertCount(2, "spring particle speed 1.600 blocks/tick");
        log.assertCount(0, "blocks from its animated position");
        log.assertCount(0, "orientation changed");
        log.assertCount(2, "springs n=1");
        log.assertHas("eval source=RENDER animTime=2.000");
    }
}
