/*
 * Drives AzPoseDebug by hand and asserts the exact lines its logger writes, captured by one
 * LogLines appender. The switches, filter and source are static state, so reset restores them and
 * clears the captured lines before each test. Test order then does not matter. The helpers place
 * an entity, then run one begin-to-end evaluation with the given animTime, gap, partialTick and
 * bones. The tests feed in values that cross a threshold, or stay just under one, to show which
 * case logs.
 */
package mod.azure.azurelib.animation.pose.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug.Source;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug.Tracker;
import mod.azure.azurelib.model.AzBone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AzPoseDebugTest {
    /**
     * Attached once for the class; the lines are cleared in reset, not replaced.
     */
    private static final LogLines LOG = LogLines.attach();
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final float PI = (float) Math.PI;
    /**
     * Static, so ids keep rising across tests and no two entities in one run share an id or a
     * label.
     */
    private static int nextId = 1;
    private final Level client = new Level(true);
    private final Level server = new Level(false);

    @BeforeEach
    void reset() {
        // Every switch a test may change is set back here, including the thresholds that later
        // tests rely on (bone jump 60, springs 1.0, 1.5 and 2.0).
        AzPoseDebug.setFilter();
        AzPoseDebug.setVerbose(false);
        AzPoseDebug.setSpringTrace(false);
        AzPoseDebug.setSpringTraceInterval(10);
        AzPoseDebug.setSummaryInterval(100);
        AzPoseDebug.setBoneJumpThreshold(60.0F);
        AzPoseDebug.setSpringThresholds(1.0F, 1.5F, 2.0F);
        // Returns the source to OTHER, which the expected lines show when a test pushes no source,
        // and undoes any RENDER push a test left in place.
        AzPoseDebug.popSource(Source.OTHER);
        // Enabled last, so its state line can be dropped by the clear on the next line.
        AzPoseDebug.setEnabled(true);
        LOG.lines.clear();
    }

    private static Entity entity(final String type, final Level level) {
        final Entity entity = new Entity(new EntityType(type), level, nextId++);
        place(entity, 0.0D, 0.0F);
        return entity;
    }

    private Entity orb() {
        return entity("test:orb", this.client);
    }

    /** Moves the entity for two ticks, so that every partialTick sees it at x with this yaw. */
    private static void place(final Entity entity, final double x, final float yaw) {
        // After one call, previous and current values differ: from yaw 179 to -179, renderYaw at
        // 0.5 gives 179 + 0.5 * wrapDegrees(-358) = 180. The second call makes both equal.
        entity.moveTo(x, 64.0D, 0.0D, yaw);
        entity.moveTo(x, 64.0D, 0.0D, yaw);
    }

    private static void end(final Tracker tracker, final AzBone... bones) {
        // A null AzBone becomes AzPoseBone(null), a bone entry that poses no model bone.
        AzPoseDebug.end(tracker, Arrays.stream(bones).map(AzPoseBone::new).toList());
    }

    private static void frame(final Entity entity, final double animTime, final double gap, final float partialTick,
                              final boolean discontinuous, final AzBone... bones) {
        // A bare evaluation: no modifiers, springs or look-at are reported between begin and end.
        end(AzPoseDebug.begin(entity, partialTick, animTime, gap, discontinuous), bones);
    }

    private static void frame(final Entity entity, final double animTime, final double gap, final AzBone... bones) {
        // Defaults to the middle of the tick and a continuous step.
        frame(entity, animTime, gap, 0.5F, false, bones);
    }

    @Test
    void runtimeSwitchesChangeTheStateLineAndThresholds() {
        AzPoseDebug.setEnabled(false);
        assertFalse(AzPoseDebug.isEnabled());
        // While disabled, begin returns null, so callers must handle a null tracker.
        assertNull(AzPoseDebug.begin(this.orb(), 0.5F, 1.0D, 1.0D, false));
        AzPoseDebug.setVerbose(true);
        AzPoseDebug.setSpringTrace(true);
        // A non-positive interval shows as 1 in the state line below.
        AzPoseDebug.setSummaryInterval(-3);
        AzPoseDebug.setEnabled(true);
        // Only the two setEnabled calls print; the switches changed while disabled appear in the
        // enabled line.
        assertEquals(List.of(
                "INFO Pose debug disabled (filter=*, verbose=false, springTrace=false, summary every 100 ticks)",
                "INFO Pose debug enabled (filter=*, verbose=true, springTrace=true, summary every 1 ticks)"), LOG.lines);

        AzPoseDebug.setVerbose(false);
        AzPoseDebug.setBoneJumpThreshold(100.0F);
        // With shift 2, speed 3 and lag 4 below 5, and the 90-degree turn below 100, nothing may
        // warn.
        AzPoseDebug.setSpringThresholds(5.0F, 5.0F, 5.0F);
        final Entity orb = this.orb();
        final AzBone head = new AzBone("head");
        frame(orb, 1.0D, 1.0D, head);
        head.setRotation(0.0F, HALF_PI, 0.0F);
        final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, 2.0D, 1.0D, false);
        tracker.spring("tail", 2.0F, 3.0F, 4.0F, 1.0F, false, true, 0, 0, 0, 3, 0.0F, 0, 0);
        end(tracker, head);
        assertTrue(LOG.lines.stream().noneMatch(line -> line.startsWith("WARN")), () -> LOG.lines.toString());
    }

    @Test
    void filterTracksOnlyTheGivenEntityTypes() {
        final Entity orb = this.orb();
        final Entity zombie = entity("test:zombie", this.client);
        // Padded, mixed-case, null and blank entries leave only test:orb tracked; a plain Object
        // is not an entity type in the filter.
        AzPoseDebug.setFilter(" Test:Orb ", null, " ");
        assertTrue(AzPoseDebug.isTracked(orb));
        assertFalse(AzPoseDebug.isTracked(zombie));
        assertFalse(AzPoseDebug.isTracked(new Object()));
        assertNull(AzPoseDebug.begin(zombie, 0.5F, 1.0D, 1.0D, false));

        // Adds to the filter instead of replacing it, and prints the enabled state line.
        AzPoseDebug.enableFor("test:zombie");
        assertTrue(AzPoseDebug.isTracked(orb) && AzPoseDebug.isTracked(zombie));
        LOG.assertHas("INFO Pose debug enabled (filter=[test:orb, test:zombie],");

        // An empty filter tracks anything, even a plain Object, but only while enabled.
        AzPoseDebug.setFilter();
        assertTrue(AzPoseDebug.isTracked(new Object()));
        AzPoseDebug.setEnabled(false);
        assertFalse(AzPoseDebug.isTracked(orb));
    }

    @Test
    void beginTracksOneEvaluationUnderItsSourceAndLabel() {
        final Entity orb = this.orb();
        final Source previous = AzPoseDebug.pushSource(Source.RENDER);
        final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, 5.0D, 1.0D, false);
        // Begin makes the tracker current until end clears it.
        assertSame(tracker, AzPoseDebug.current());
        AzPoseDebug.end(tracker, List.of());
        assertNull(AzPoseDebug.current());
        AzPoseDebug.popSource(previous);
        // A second begin for the same entity hands back the same Tracker object.
        assertSame(tracker, AzPoseDebug.begin(orb, 0.5F, 6.0D, 1.0D, false));
        AzPoseDebug.clearCurrent();
        assertNull(AzPoseDebug.current());
        AzPoseDebug.begin(orb, 0.5F, 7.0D, 1.0D, false);
        AzPoseDebug.setFilter("test:zombie");
        // A refused begin also leaves no current tracker behind, clearing the one from the begin
        // two lines up.
        assertNull(AzPoseDebug.begin(orb, 0.5F, 8.0D, 1.0D, false));
        assertNull(AzPoseDebug.current());

        AzPoseDebug.setFilter();
        final Entity onServer = entity("test:orb", this.server);
        frame(onServer, 1.0D, 1.0D);
        // Without verbose, only the first evaluation of each entity prints; the tag is client or
        // server by the entity's level, and the source is whatever was pushed at that begin.
        assertEquals(List.of("INFO [test:orb#" + orb.getId() + "/client] tracking pose evaluations "
                        + "(source=RENDER, animTime=5.000, partialTick=0.500)",
                "INFO [test:orb#" + onServer.getId() + "/server] tracking pose evaluations "
                        + "(source=OTHER, animTime=1.000, partialTick=0.500)"), LOG.lines);

        AzPoseDebug.setVerbose(true);
        frame(orb, 9.0D, 1.0D);
        // Verbose adds one eval line per evaluation; gameTime is 0 because the level's time was
        // never set.
        LOG.assertHas("INFO [test:orb#" + orb.getId() + "/client] eval source=OTHER animTime=9.000 gap=1.000 "
                + "pt=0.500 gameTime=0 discontinuous=false");

        // A tracked entity that the world drops can still be collected.
        final WeakReference<Entity> removed = new WeakReference<>(entity("test:orb", this.client));
        frame(removed.get(), 1.0D, 1.0D);
        // System.gc is only a request, so it is retried up to 50 times before the assertion.
        for (int i = 0; i < 50 && removed.get() != null; i++) {
            System.gc();
        }
        assertNull(removed.get());
    }

    @Test
    void beginReportsTimingAnomaliesAgainstThePreviousFrame() {
        final Entity orb = this.orb();
        // The first, discontinuous frame sets the baseline and warns of nothing.
        frame(orb, 10.0D, 0.0D, 0.5F, true);
        LOG.assertCount(0, "WARN");
        frame(orb, 11.0D, 1.0D, 0.5F, false);
        // A repeat of animTime 11 counts as a duplicate, but the 0.0005 drop in partialTick is not
        // reported as going backwards.
        frame(orb, 11.0D, 0.0D, 0.4995F, false);
        LOG.assertHas("pose evaluated twice at the same animTime 11.000 (previous source=OTHER, now OTHER)");
        LOG.assertCount(0, "partialTick went backwards");
        frame(orb, 12.0D, 1.0D, 0.2F, false);
        LOG.assertHas("partialTick went backwards within gameTime 0: 0.500 (OTHER) -> 0.200 (OTHER)");
        // Marked discontinuous, yet an animTime that goes back still warns.
        frame(orb, 5.0D, -7.0D, 0.5F, true);
        LOG.assertHas("pose layer discontinuity (animTime went backwards): animTime 12.000 -> 5.000 (gap -7.000)");
        // A jump of 35 ticks warns as above the 10-tick limit even when discontinuous.
        frame(orb, 40.0D, 35.0D, 0.5F, true);
        LOG.assertHas("pose layer discontinuity (animTime gap above 10 ticks): animTime 5.000 -> 40.000");
        LOG.assertCount(4, "WARN");
    }

    @Test
    void beginReportsYawAndPositionJumpsOnlyAcrossShortGaps() {
        final Entity orb = this.orb();
        place(orb, 0.0D, 179.0F);
        frame(orb, 1.0D, 1.0D);
        orb.moveTo(0.0D, 64.0D, 0.0D, -179.0F);
        // Raw yaw goes from 179 to -179, but render yaw moves only from 179 to 180, so no jump.
        frame(orb, 2.0D, 1.0D);
        place(orb, 0.0D, -179.0F);
        // A 0.5-tick gap with yaw settled at -179 also passes quietly.
        frame(orb, 2.5D, 0.5D);
        LOG.assertCount(0, "WARN");
        place(orb, 0.0D, 90.0F);
        // From -179 to 90 is 269 degrees raw, which wraps to -91, so a 91-degree jump is reported.
        frame(orb, 3.0D, 1.0D);
        LOG.assertHas("render yaw jumped 91.000 deg in 1.000 ticks (-179.000 -> 90.000, source=OTHER, pt=0.500)");
        place(orb, 5.0D, 90.0F);
        // The 5-block move spread over a 4-tick gap is not reported, while the same 5 blocks back
        // in 1 tick is.
        frame(orb, 7.0D, 4.0D);
        place(orb, 0.0D, 90.0F);
        frame(orb, 8.0D, 1.0D);
        LOG.assertHas("render position jumped 5.000 blocks in 1.000 ticks (source=OTHER, pt=0.500)");
        LOG.assertCount(2, "WARN");
    }

    @Test
    void endReportsModifiersAndBoneAnomalies() {
        final Entity orb = this.orb();
        final AzBone head = new AzBone("head");
        final AzBone arm = new AzBone("arm");
        final AzBone tail = new AzBone("tail");
        // The first end records each bone's rotation as the baseline, and the null entry is passed
        // through as well.
        frame(orb, 1.0D, 1.0D, head, arm, tail, null);
        head.setRotation(0.0F, HALF_PI, 0.0F);
        arm.setRotation(Float.NaN, 0.0F, 0.0F);
        // (pi, pi, pi) gives the same orientation as (0, 0, 0), since the three half turns
        // multiply to the identity. So it is logged only as an INFO Euler flip, not as an
        // orientation change.
        tail.setRotation(PI, PI, PI);
        AzPoseDebug.setVerbose(true);
        final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, 2.0D, 1.0D, false);
        tracker.modifier("follow", 0.5F, true);
        tracker.modifier("spring", 1.0F, false);
        end(tracker, head, arm, tail, null);
        final String label = "[test:orb#" + orb.getId() + "/client] ";
        LOG.assertHas("WARN " + label + "bone 'head' orientation changed 90.000 deg in 1.000 ticks after modifiers "
                + "[follow@0.50(reset),spring] (source=OTHER, pt=0.500, gameTime=0)");
        LOG.assertHas("WARN " + label + "bone 'arm' has a non-finite rotation (NaN, 0.0, 0.0) after modifiers "
                + "[follow@0.50(reset),spring]");
        LOG.assertHas("INFO " + label + "bone 'tail' Euler angles flipped 180.000 deg");
    }

    @Test
    void boneJumpsSkipResetFramesAndRestartAfterANonFiniteRotation() {
        final Entity orb = this.orb();
        final AzBone head = new AzBone("head");
        frame(orb, 1.0D, 1.0D, head);
        head.setRotation(0.0F, HALF_PI, 0.0F);
        // A discontinuous frame is not checked for bone jumps, so this 90-degree turn stays
        // silent.
        frame(orb, 2.0D, 1.0D, 0.5F, true, head);
        head.setRotation(Float.NaN, 0.0F, 0.0F);
        frame(orb, 3.0D, 1.0D, head);
        head.setRotation(0.0F, 0.0F, 0.0F);
        // The step back from NaN to zero is not treated as a jump, since the rotation restarts
        // after a non-finite one.
        frame(orb, 4.0D, 1.0D, head);
        LOG.assertCount(0, "orientation changed");
        LOG.assertHas("non-finite rotation");
    }

    @Test
    void springReportsEveryAnomalyAndATraceLine() {
        final Entity orb = this.orb();
        AzPoseDebug.setSpringTrace(true);
        final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, 1.0D, 1.0D, false);
        // The expected text reads these as shift 2, speed 3, lag 4 and dt 4, with no reset, a
        // non-finite particle, ground clamps 1, colliders 0, 2 of 5 joints held, aim 170, coherent
        // 3 and clamped 1. Each value exceeds its reset threshold, for example shift 2 > 1, speed
        // 3 > 1.5 and lag 4 > 2.
        tracker.spring("tail", 2.0F, 3.0F, 4.0F, 4.0F, false, false, 1, 0, 2, 5, 170.0F, 3, 1);
        end(tracker);
        LOG.assertHas("WARN [test:orb#" + orb.getId() + "/client] spring 'tail' produced a non-finite particle position");
        LOG.assertHas("spring 'tail' had to turn a bone 170.000 deg from its animated direction (coherent axis "
                + "used 3 times, deflection clamped 1 times this frame)");
        LOG.assertHas("springs shifted 2.000 blocks of inertia in 1.000 ticks (source=OTHER, pt=0.500)");
        LOG.assertHas("spring particle speed 3.000 blocks/tick (dt=4.000, source=OTHER)");
        LOG.assertHas("spring 'tail' is 4.000 blocks from its animated position (dt=4.000, source=OTHER, yaw=0.000, "
                + "ground collision holding 2/5 joints)");
        LOG.assertHas("springs stepped 4.000 ticks in one evaluation (source=OTHER)");
        LOG.assertHas("INFO [test:orb#" + orb.getId() + "/client] springs n=1 resets=0 source=OTHER pt=0.500 "
                + "dt=4.000 shift=2.000 speed=3.000 lag=4.000(tail) aim=170.000(tail) coherent=3 clamped=1 "
                + "ground[clamps=1, held=2/5] colliders=0 yaw=0.000 gameTime=0");
    }

    @Test
    void springTraceFollowsItsIntervalAndResetsSkipTheMaxima() {
        final Entity orb = this.orb();
        AzPoseDebug.setSpringTrace(true);
        AzPoseDebug.pushSource(Source.RENDER);
        for (final double animTime : new double[]{100.0D, 105.0D, 106.0D, 112.0D, 116.0D}) {
            final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, animTime, 1.0D, false);
            // The reset at 106 keeps its lag of 9 out of the maxima.
            tracker.spring("tail", 0.0F, 0.0F, 9.0F, 1.0F, animTime == 106.0D, true, 0, 0, 0, 3, 0.0F, 0, 0);
            end(tracker);
        }
        // Three of the five evaluations print a trace line. The one covering the reset shows zero
        // maxima and '-' for the lagging bone.
        LOG.assertCount(3, "springs n=1");
        LOG.assertHas("springs n=1 resets=1 source=RENDER pt=0.500 dt=0.000 shift=0.000 speed=0.000 lag=0.000(-)");
    }

    @Test
    void lookAtReportsBadTargetsAndVerboseTransitions() {
        final Entity orb = this.orb();
        AzPoseDebug.setVerbose(true);
        final Tracker tracker = AzPoseDebug.begin(orb, 0.5F, 1.0D, 1.0D, false);
        // A target 0.01 blocks from the head warns instead of counting as acquired.
        tracker.lookAt("head", true, 0.01F, true);
        tracker.lookAt("head", false, 0.0F, true);
        // A non-finite target warns, yet the look-at is still logged as acquired at 1 block.
        tracker.lookAt("eyes", true, 1.0F, false);
        end(tracker);
        LOG.assertHas("WARN [test:orb#" + orb.getId() + "/client] look-at 'head' target is 0.010 blocks from the head");
        LOG.assertHas("INFO [test:orb#" + orb.getId() + "/client] look-at 'head' target lost");
        LOG.assertHas("WARN [test:orb#" + orb.getId() + "/client] look-at 'eyes' resolved a non-finite target");
        LOG.assertHas("look-at 'eyes' target acquired (1.000 blocks)");
        LOG.assertCount(1, "acquired");
    }

    @Test
    void summaryComesOncePerInterval() {
        final Entity orb = this.orb();
        AzPoseDebug.setSummaryInterval(10);
        frame(orb, 5.0D, 1.0D);
        // One summary appears over four frames, counting three evaluations, with the largest gap
        // 5. lastDist is NaN because no look-at was reported.
        frame(orb, 10.0D, 5.0D);
        frame(orb, 15.0D, 5.0D);
        frame(orb, 20.0D, 5.0D);
        LOG.assertCount(1, "summary");
        LOG.assertHas("INFO [test:orb#" + orb.getId() + "/client] summary evals=3 (render=0, offscreen=0, other=3, "
                + "offscreenRequests=0) discontinuities=0 duplicates=0 maxGap=5.000 maxYawStep=0.000 maxPosStep=0.000");
        LOG.assertHas("lookAt[hit=0, miss=0, lastDist=NaN] anomalies=0 pos=0.00,64.00,0.00 gameTime=0");
    }

    @Test
    void anomaliesOfOneKindAreThrottledUnlessVerbose() {
        final Entity orb = this.orb();
        for (final double animTime : new double[]{100.0D, 110.0D, 115.0D, 121.0D, 50.0D}) {
            // Each frame passes gap 0, which is reported as a duplicate even though animTime
            // changes. Without verbose, only three of the repeats print, one of them carrying the
            // count of suppressed ones.
            frame(orb, animTime, 0.0D);
        }
        LOG.assertCount(3, "pose evaluated twice");
        LOG.assertHas("pose evaluated twice at the same animTime 121.000 (previous source=OTHER, now OTHER); "
                + "springs step with dt=0 (+2 similar suppressed)");
        AzPoseDebug.setVerbose(true);
        // Verbose lifts the throttle, so the next repeat prints at once.
        frame(orb, 51.0D, 0.0D);
        LOG.assertCount(4, "pose evaluated twice");
    }

    @Test
    void modelReboundAndAnimatorCreatedAreNoticed() {
        final Entity orb = this.orb();
        final Object model = new Object();
        AzPoseDebug.modelRebound(orb, null, model);
        AzPoseDebug.animatorCreated(orb, "first");
        AzPoseDebug.animatorCreated(orb, "second");
        final String label = "[test:orb#" + orb.getId() + "/client] ";
        // Objects are named by simple class and identity hash, and null prints as null. The second
        // animator for the same entity warns with a running count.
        assertEquals(List.of(
                "WARN " + label + "pose layer rebound to a different baked model (null -> Object@"
                        + Integer.toHexString(System.identityHashCode(model)) + "); all modifier state was reset",
                "INFO " + label + "animator created String@" + Integer.toHexString(System.identityHashCode("first")),
                "WARN " + label + "animator recreated for the same entity object (2 created so far, now String@"
                        + Integer.toHexString(System.identityHashCode("second")) + "); pose state restarts"), LOG.lines);
    }

    @Test
    void offscreenPoseWarnsOnlyRightAfterARender() {
        final Entity orb = this.orb();
        // Before any render of the entity, an offscreen request prints nothing.
        AzPoseDebug.offscreenPose(orb, 40L, 39L);
        LOG.assertCount(0, "offscreen");
        AzPoseDebug.pushSource(Source.RENDER);
        frame(orb, 1.0D, 1.0D);
        // Right after a RENDER frame, the request warns and names the tick of the last render
        // capture.
        AzPoseDebug.offscreenPose(orb, 41L, 40L);
        LOG.assertHas("offscreen pose (partialTick=0) requested for an entity rendered");
        LOG.assertHas("ms ago; gameTime=41 lastRenderCapture=40");
    }

    @Test
    void clientTickWarnsOnJumpsAndNotesLevelChanges() {
        AzPoseDebug.setEnabled(false);
        AzPoseDebug.clientTick(1L);
        AzPoseDebug.setEnabled(true);
        LOG.lines.clear();
        // The tick at 1, given while disabled, yields no line about 1 -> 2000. A step of 3 passes,
        // a step of 7 warns, and going back to 5 is read as a level change.
        for (final long gameTime : new long[]{2000L, 2003L, 2010L, 5L}) {
            AzPoseDebug.clientTick(gameTime);
        }
        assertEquals(2, LOG.lines.size(), LOG.lines::toString);
        assertTrue(LOG.lines.get(0).startsWith("WARN client gameTime jumped 2003 -> 2010 (delta 7) between client "
                + "ticks; "), LOG.lines::toString);
        assertEquals("INFO client gameTime reset 2010 -> 5 (level change)", LOG.lines.get(1));
    }

    @Test
    void serverReportsWatchReporterSwitchesGapsAndRejections() {
        final Entity orb = entity("test:orb", this.server);
        final UUID first = new UUID(0L, 1L);
        final UUID second = new UUID(0L, 2L);
        final String label = "[test:orb#" + orb.getId() + "/server] ";
        this.server.setGameTime(100L);
        AzPoseDebug.serverReportAccepted(orb, first, 16.0D, 3);
        this.server.setGameTime(130L);
        AzPoseDebug.setVerbose(true);
        // Distances arrive squared: 25 prints as 5.00. The first report, from first, printed
        // nothing.
        AzPoseDebug.serverReportAccepted(orb, second, 25.0D, 3);
        AzPoseDebug.setVerbose(false);
        // Of the three rejections, the second is throttled. The rejected count still reaches 3 in
        // the last line.
        for (final long gameTime : new long[]{130L, 140L, 150L}) {
            this.server.setGameTime(gameTime);
            AzPoseDebug.serverReportRejected(orb, first, "too far");
        }
        assertEquals(List.of(
                "WARN " + label + "hitbox pose reporter switched " + first + " -> " + second + " at distance 5.00 "
                        + "(1 switches); server hitboxes now follow a different client's pose",
                "WARN " + label + "hitbox pose report gap of 30 ticks from " + second,
                "INFO " + label + "server accepted hitbox pose from " + second + " boxes=3 distance=5.00",
                "WARN " + label + "server rejected hitbox pose report from " + first + ": too far (1 rejected, "
                        + "2 accepted, reporter=" + second + ")",
                "WARN " + label + "server rejected hitbox pose report from " + first + ": too far (3 rejected, "
                        + "2 accepted, reporter=" + second + ")"), LOG.lines);
    }
}
