/*
 * Records diagnostics about pose evaluations and writes warnings and summaries to a log4j logger,
 * keeping per-animatable state between evaluations. Switches and thresholds start from system
 * properties at class load and can be changed at runtime through the static setters. A caller
 * brackets one evaluation with begin and end, optionally setting the source first with pushSource,
 * and reports modifiers, spring steps and look-at results to the returned Tracker in between. end
 * then compares each touched bone with its previous rotation, flushes the per-frame spring
 * statistics and emits a periodic summary. Trackers live in weak-keyed maps, so their state stays
 * reachable only while the key object does. Repeated anomalies of one kind are throttled by
 * animTime on the client side and by game time on the server side.
 */
package mod.azure.azurelib.animation.pose.debug;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.model.AzBone;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Diagnostics for pose evaluations: per-frame modifier and spring statistics, bone orientation jumps,
 * look-at resolution, hitbox pose reports and periodic per-entity summaries.
 *
 * <p>All entry points are {@code static} and return early when {@link #isEnabled()} is false or the
 * entity is filtered out.
 *
 * <p><strong>Enable:</strong> JVM {@code -Dazurelib.debug.pose=true}, or call
 * {@link #setEnabled(boolean)} / {@link #enableFor(String...)} with entity type ids.
 * Optional properties under the same prefix: {@code .verbose}, {@code .springTrace},
 * {@code .springTraceInterval}, {@code .interval}, {@code .boneJump}, {@code .springShift},
 * {@code .springSpeed}, {@code .springLag} and {@code .filter} (comma-separated entity type ids).
 *
 * <p><strong>Output:</strong> logger {@code AzureLib/PoseDebug}. Lines are tagged
 * {@code [type#id/environment]} to trace one entity; {@code [type#id/server]} lines cover only
 * hitbox pose reports and rejections.
 *
 * <pre>{@code
 * AzPoseDebug.setFilter("azurelib:orb");
 * AzPoseDebug.setEnabled(true);
 * // ... reproduce ...
 * AzPoseDebug.setEnabled(false);
 * }</pre>
 *
 * @see Tracker
 */
public final class AzPoseDebug {
    /** Where an evaluation came from. */
    public enum Source { RENDER, OFFSCREEN, OTHER }

    /**
     * Every line this class writes, whether info or warn, goes through this one named logger.
     */
    private static final Logger LOGGER = LogManager.getLogger("AzureLib/PoseDebug");
    private static final String PREFIX = "azurelib.debug.pose";
    /**
     * 250 ms expressed in nanoseconds; offscreenPose compares it with the time since the tracker's
     * last RENDER evaluation.
     */
    private static final long RECENT_RENDER_NANOS = 250_000_000L;
    // Repeats of the same anomaly kind collapse to one line per this many animTime ticks, so sustained
    // states don't flood the log
    private static final double ANOMALY_COOLDOWN_TICKS = 20.0D;
    // A spring turning a bone farther than this from its animated direction is reported
    private static final float AIM_WARN_DEGREES = 150.0F;

    /**
     * Boolean.getBoolean is true only when the property text equals "true", ignoring case. The
     * field is volatile so that a change made by setEnabled on one thread is seen by evaluations
     * on another.
     */
    private static volatile boolean enabled = Boolean.getBoolean(PREFIX);
    private static volatile boolean verbose = Boolean.getBoolean(PREFIX + ".verbose");
    private static volatile boolean springTrace = Boolean.getBoolean(PREFIX + ".springTrace");
    /**
     * Integer.getInteger falls back to 10 when the property is absent or not an integer, and
     * Math.max turns zero or negative values into 1, so -5 becomes 1.
     */
    private static volatile int springTraceIntervalTicks =
            Math.max(1, Integer.getInteger(PREFIX + ".springTraceInterval", 10));
    /**
     * Summary interval in animTime ticks, defaulting to 100 and floored at 1 in the same way.
     */
    private static volatile int summaryIntervalTicks =
            Math.max(1, Integer.getInteger(PREFIX + ".interval", 100));
    /**
     * floatProperty returns the default when the property is missing or unparsable. Values read
     * here are used as parsed; only the setters apply the lower bounds.
     */
    private static volatile float boneJumpDegrees = floatProperty(PREFIX + ".boneJump", 60.0F);
    private static volatile float springShiftBlocks = floatProperty(PREFIX + ".springShift", 1.0F);
    private static volatile float springSpeedBlocks = floatProperty(PREFIX + ".springSpeed", 1.5F);
    private static volatile float springLagBlocks = floatProperty(PREFIX + ".springLag", 2.0F);
    /**
     * An unset property yields the empty string, which parses to an empty set, and an empty filter
     * lets every animatable through isTracked.
     */
    private static volatile Set<String> filter =
            parseFilter(System.getProperty(PREFIX + ".filter", ""));

    /**
     * Maps each tracked animatable to its Tracker. Weak keys let an entry go once its key is no
     * longer strongly reachable elsewhere. The synchronized wrapper locks every call, including
     * computeIfAbsent, so two threads cannot create two trackers for one key.
     */
    private static final Map<Object, Tracker> TRACKERS = Collections.synchronizedMap(new WeakHashMap<>());
    // Server-side watchdog: one tracker per tracked entity, holding the last reporter seen
    private static final Map<Entity, ServerTracker> SERVER_TRACKERS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Plain static label read by Tracker.begin; pushSource and popSource change it around a group
     * of evaluations.
     */
    private static Source source = Source.OTHER;
    /**
     * Set by begin for a tracked animatable and cleared by end, clearCurrent or an untracked
     * begin, so current() never points at a finished evaluation.
     */
    @Nullable
    private static Tracker current;

    // Client game time continuity check
    private static long lastClientGameTime = Long.MIN_VALUE;
    /**
     * Counts every unexpected client gameTime jump, including those whose log line was skipped by
     * the one-second throttle.
     */
    private static long clientTickJumps;
    private static long lastClientJumpLogNanos;

    /**
     * Throws even when invoked through reflection, so no instance of this holder class can exist.
     */
    private AzPoseDebug() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return whether pose tracing is active (entity filtering is applied separately in {@link #isTracked}).
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Turns tracing on or off.
     *
     * @param value true to enable; logs current filter/verbosity settings.
     */
    public static void setEnabled(boolean value) {
        // The state line prints "*" for an empty filter, meaning all entities are traced.
        enabled = value;
        LOGGER.info("Pose debug {} (filter={}, verbose={}, springTrace={}, summary every {} ticks)",
                value ? "enabled" : "disabled", filter.isEmpty() ? "*" : filter, verbose,
                springTrace, summaryIntervalTicks);
    }

    /**
     * Logs every pose evaluation and disables anomaly throttling (very spammy).
     */
    public static void setVerbose(boolean value) {
        verbose = value;
    }

    /**
     * When true, logs throttled per-frame spring trace lines in addition to anomalies.
     */
    public static void setSpringTrace(boolean value) {
        springTrace = value;
    }

    /**
     * Throttles spring trace lines to every {@code ticks} animTime ticks (reduces log volume).
     */
    public static void setSpringTraceInterval(int ticks) {
        // Non-positive values become 1, so a trace line can be due at most once per tick of
        // animTime.
        springTraceIntervalTicks = Math.max(1, ticks);
    }

    /**
     * How often per entity to emit a full summary line (counts, max jumps, positions).
     */
    public static void setSummaryInterval(int ticks) {
        summaryIntervalTicks = Math.max(1, ticks);
    }

    /**
     * Warn when a bone’s orientation quaternion changes by more than this many degrees in one dt step.
     */
    public static void setBoneJumpThreshold(float degrees) {
        // The floor of 1 degree stops a zero or negative threshold from turning every bone change
        // into an anomaly.
        boneJumpDegrees = Math.max(1.0F, degrees);
    }

    /**
     * Warn thresholds for spring particle motion per evaluation.
     *
     * @param shiftBlocks     inertia shift applied when position/yaw snaps (one evaluation)
     * @param speedBlocksPerTick particle velocity magnitude
     * @param lagBlocks       distance from animated socket to particle
     */
    public static void setSpringThresholds(float shiftBlocks, float speedBlocksPerTick, float lagBlocks) {
        // Each threshold is floored at 0.01 blocks, so zero or negative input cannot make every
        // nonzero spring value a warning.
        springShiftBlocks = Math.max(0.01F, shiftBlocks);
        springSpeedBlocks = Math.max(0.01F, speedBlocksPerTick);
        springLagBlocks = Math.max(0.01F, lagBlocks);
    }

    /**
     * Restricts tracing to the given entity type ids, e.g. {@code "azurelib:orb"}. Empty allows all entities.
     */
    public static void setFilter(String... entityTypeIds) {
        // Replaces the whole filter. Null and blank ids are skipped and the rest are trimmed and
        // lower-cased to match typeId, so " Azurelib:Orb " is stored as "azurelib:orb". Calling it
        // with no ids clears the filter and traces everything; the insertion-ordered set drops
        // duplicates.
        final Set<String> ids = new LinkedHashSet<>();
        for (String id : entityTypeIds) {
            if (id != null && !id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        // A fresh unmodifiable set is published by one volatile write, so readers see either the
        // old set or the complete new one, never a half-built set.
        filter = Collections.unmodifiableSet(ids);
    }

    /**
     * Adds entity type ids to the filter and enables tracing in one call.
     *
     * @param entityTypeIds e.g. {@code "azurelib:orb"}.
     */
    public static void enableFor(String... entityTypeIds) {
        // Unlike setFilter, this starts from the current filter and adds to it, so earlier ids
        // stay.
        final Set<String> ids = new LinkedHashSet<>(filter);
        for (final String id : entityTypeIds) {
            if (id != null && !id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        filter = Collections.unmodifiableSet(ids);
        // Enabling after the filter is stored makes the state line show the merged filter.
        setEnabled(true);
    }

    /**
     * Whether {@code animatable} passes the enable flag and optional entity filter.
     * Used by guards to skip work when tracing is off or the entity is excluded.
     */
    public static boolean isTracked(@Nullable final Object animatable) {
        // Disabled tracing or a null animatable is never tracked, whatever the filter holds.
        if (!enabled || animatable == null) {
            return false;
        }
        // Copies the volatile field once so the empty check and the lookup use the same set.
        final Set<String> ids = filter;
        if (ids.isEmpty()) {
            return true;
        }
        // With a non-empty filter only Entity instances can pass; any other animatable is
        // excluded.
        return animatable instanceof Entity entity && ids.contains(typeId(entity));
    }

    /**
     * Labels subsequent {@link #begin} calls as coming from this source; restore via the returned value.
     */
    public static Source pushSource(final Source next) {
        // Returns the previous label for nesting: a caller keeps it, runs its evaluations and
        // passes it to popSource, usually in a finally block, so an exception cannot leave the
        // label stuck.
        final Source previous = source;
        source = next;
        return previous;
    }

    public static void popSource(final Source previous) {
        // Restores whatever pushSource returned; it does not keep a stack of its own.
        source = previous;
    }

    /**
     * Returns the tracker for the evaluation currently in progress (set by {@link #begin}, cleared by {@link #end}),
     * or null when no tracked entity is being evaluated.
     */
    @Nullable
    public static Tracker current() {
        return current;
    }

    /**
     * Opens a trace for one pose evaluation of {@code animatable}, or returns null if not tracked.
     */
    @Nullable
    public static Tracker begin(final Object animatable, final float partialTick, final double animTime,
                                final double gap, final boolean discontinuous) {
        // An untracked animatable also clears current, so modifier code that calls current()
        // cannot attach data to another entity's tracker.
        if (!isTracked(animatable)) {
            current = null; // don't leave a stale tracker from a previous evaluation
            return null;
        }
        // The tracker is created on the first tracked evaluation and reused afterwards; its last*
        // fields carry the previous frame into the checks in Tracker.begin and Tracker.end.
        final Tracker tracker = TRACKERS.computeIfAbsent(animatable, Tracker::new);
        tracker.begin(partialTick, animTime, gap, discontinuous);
        // Published so that code running during the evaluation can reach the tracker through
        // current() without it being passed along.
        current = tracker;
        return tracker;
    }

    /**
     * Closes the frame: flushes spring stats, scans touched bones for non-finite or jumping rotations,
     * then handles the summary throttle.
     */
    public static void end(@Nullable final Tracker tracker, final List<AzPoseBone> touched) {
        // current is cleared before the tracker's end work runs, and it is cleared even when
        // tracker is null, so an untracked begin and end pair still leaves no tracker behind.
        current = null;
        if (tracker != null) {
            tracker.end(touched);
        }
    }

    /**
     * Drops {@link #current} without calling {@link #end}.
     */
    public static void clearCurrent() {
        // Leaves the tracker's frame unflushed: last* fields are not updated, so the next begin
        // compares against the last evaluation that did reach end.
        current = null;
    }

    /**
     * The pose layer was rebound to a different baked model; all modifier state was just reset.
     */
    public static void modelRebound(final Object animatable, @Nullable final Object previousModel,
                                    @Nullable final Object model) {
        if (!isTracked(animatable)) {
            return;
        }
        // May create the tracker here. The message goes through the "rebind" anomaly kind, so
        // repeats within the cooldown are suppressed and counted.
        final Tracker tracker = TRACKERS.computeIfAbsent(animatable, Tracker::new);
        tracker.anomaly("rebind", "pose layer rebound to a different baked model ({} -> {}); "
                + "all modifier state was reset", identity(previousModel), identity(model));
    }

    /**
     * An animator was created for an entity object; a second one for the same object is reported as an anomaly.
     */
    public static void animatorCreated(final Object animatable, final Object animator) {
        if (!isTracked(animatable)) {
            return;
        }
        final Tracker tracker = TRACKERS.computeIfAbsent(animatable, Tracker::new);
        // This count is never reset by summary, so it counts every animator reported for the
        // tracker's lifetime; a second creation at any later point is an anomaly.
        tracker.animatorsCreated++;
        if (tracker.animatorsCreated > 1) {
            tracker.anomaly("animator", "animator recreated for the same entity object ({} created "
                            + "so far, now {}); pose state restarts",
                    tracker.animatorsCreated, identity(animator));
        } else {
            LOGGER.info("[{}] animator created {}", tracker.label(), identity(animator));
        }
    }

    /** An offscreen pose was requested; warns if the entity was rendered recently. */
    public static void offscreenPose(final Entity entity, final long gameTime, final long lastRenderCaptureTime) {
        if (!isTracked(entity)) {
            return;
        }
        final Tracker tracker = TRACKERS.computeIfAbsent(entity, Tracker::new);
        tracker.offscreenRequests++;
        // A zero lastRenderNanos means no RENDER evaluation yet, mapped to -1 so the range test
        // fails. For example, a render 100 ms ago gives 100_000_000 ns, below 250_000_000, so the
        // "offscreen" anomaly reports 100.0 ms.
        final long sinceRender = tracker.lastRenderNanos == 0L ? -1L : System.nanoTime() - tracker.lastRenderNanos;
        if (sinceRender >= 0L && sinceRender < RECENT_RENDER_NANOS) {
            tracker.anomaly("offscreen", "offscreen pose (partialTick=0) requested for an entity rendered "
                            + "{} ms ago; gameTime={} lastRenderCapture={}",
                    String.format(Locale.ROOT, "%.1f", sinceRender / 1_000_000.0D), gameTime, lastRenderCaptureTime);
        } else if (verbose) {
            LOGGER.info("[{}] offscreen pose gameTime={} lastRenderCapture={}", tracker.label(), gameTime,
                    lastRenderCaptureTime);
        }
    }

    /** Detects non-monotonic game time between client ticks. */
    public static void clientTick(final long gameTime) {
        // Disabling forgets the last game time, so re-enabling later does not report the whole
        // disabled period as a jump.
        if (!enabled) {
            lastClientGameTime = Long.MIN_VALUE;
            return;
        }
        final long previous = lastClientGameTime;
        lastClientGameTime = gameTime;
        final long delta = gameTime - previous;
        // The first sample and forward steps of 0 to 3 ticks are accepted. From 100, 102 passes,
        // while 110 (delta 10) or 99 (delta -1) counts as a jump.
        if (previous == Long.MIN_VALUE || delta >= 0L && delta <= 3L) {
            return;
        }
        // A backward step of more than 1000 ticks is logged as a level change and is neither
        // counted nor warned about.
        if (delta < -1000L) {
            // Level change: a big backwards jump is expected
            LOGGER.info("client gameTime reset {} -> {} (level change)", previous, gameTime);
            return;
        }
        clientTickJumps++;
        final long now = System.nanoTime();
        // The warning is limited to one per second of wall-clock time; clientTickJumps still
        // counts every jump in between.
        if (now - lastClientJumpLogNanos > 1_000_000_000L) {
            lastClientJumpLogNanos = now;
            LOGGER.warn("client gameTime jumped {} -> {} (delta {}) between client ticks; {} jumps so far. "
                            + "Hitbox capture uses gameTime to decide offscreen posing",
                    previous, gameTime, gameTime - previous, clientTickJumps);
        }
    }

    /** Server received a hitbox pose report and will apply it. */
    public static void serverReportAccepted(final Entity entity, final UUID sender, final double distanceSqr,
                                            final int activeBoxes) {
        if (!isTracked(entity)) {
            return;
        }
        // One watchdog per entity on the server; its label is fixed at creation with the "/server"
        // tag.
        final ServerTracker tracker = SERVER_TRACKERS.computeIfAbsent(entity, ServerTracker::new);
        tracker.accepted++;
        // Game time from the entity's level, which drives the gap check and the stored accept
        // time.
        final long now = entity.level().getGameTime();
        // A switch is only a change of sender UUID between accepted reports; the first accepted
        // report has no previous reporter and logs nothing.
        if (tracker.reporter != null && !tracker.reporter.equals(sender)) {
            tracker.switches++;
            LOGGER.warn("[{}] hitbox pose reporter switched {} -> {} at distance {} ({} switches); "
                            + "server hitboxes now follow a different client's pose",
                    tracker.label, tracker.reporter, sender,
                    String.format(Locale.ROOT, "%.2f", Math.sqrt(distanceSqr)), tracker.switches);
        }
        // The Long.MIN_VALUE sentinel skips the first report. Otherwise a gap over 20 ticks warns:
        // accepts at 100 and 130 give a 30-tick gap.
        if (tracker.lastAcceptTime != Long.MIN_VALUE && now - tracker.lastAcceptTime > 20L) {
            LOGGER.warn("[{}] hitbox pose report gap of {} ticks from {}",
                    tracker.label, now - tracker.lastAcceptTime, sender);
        }
        // Updated only after both checks, so they compare against the previous accepted report.
        tracker.reporter = sender;
        tracker.lastAcceptTime = now;
        if (verbose) {
            LOGGER.info("[{}] server accepted hitbox pose from {} boxes={} distance={}",
                    tracker.label, sender, activeBoxes, String.format(Locale.ROOT, "%.2f", Math.sqrt(distanceSqr)));
        }
    }

    /** Server rejected a hitbox pose report; throttled unless verbose. */
    public static void serverReportRejected(final Entity entity, final UUID sender, final String reason) {
        if (!isTracked(entity)) {
            return;
        }
        final ServerTracker tracker = SERVER_TRACKERS.computeIfAbsent(entity, ServerTracker::new);
        tracker.rejected++;
        // With verbose on, shouldLog is not called and its last-log time stays as it was;
        // otherwise rejections log at most once per 20 game ticks per entity.
        if (verbose || tracker.shouldLog(entity.level().getGameTime())) {
            LOGGER.warn("[{}] server rejected hitbox pose report from {}: {} ({} rejected, {} accepted, "
                            + "reporter={})", tracker.label, sender, reason, tracker.rejected,
                    tracker.accepted, tracker.reporter);
        }
    }

    private static String typeId(final Entity entity) {
        // String.valueOf turns a null key into the text "null" instead of throwing, and
        // lower-casing matches the normalised filter entries.
        return String.valueOf(EntityType.getKey(entity.getType())).toLowerCase(Locale.ROOT);
    }

    private static String identity(@Nullable final Object object) {
        // Simple class name plus identity hash in hex, which tells two instances of one class
        // apart in a log line without calling their toString.
        return object == null ? "null"
                : object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    private static String environment(final Entity entity) {
        // Server-side levels always give "server"; on the client the tag comes from
        // AzPoseDebugClient.environment.
        if (!entity.level().isClientSide()) {
            return "server";
        }
        return AzPoseDebugClient.environment();
    }

    /**
     * A trimmed parse, so " 2.5 " gives 2.5F; a missing or unparsable value returns the fallback
     * without logging.
     */
    private static float floatProperty(final String key, final float fallback) {
        final String value = System.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Set<String> parseFilter(final String value) {
        final Set<String> ids = new LinkedHashSet<>();
        // Splitting "" gives a single blank element, which is skipped, so an unset property yields
        // an empty filter.
        for (final String id : value.split(",")) {
            if (!id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    private static String fmt(final double value) {
        // Locale.ROOT keeps a '.' decimal separator in every log line, whatever the default
        // locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    // Wraps an angle in radians into [-pi, pi)
    private static float wrapRadians(final float value) {
        // The two factors convert radians to degrees and back around Mth.wrapDegrees. For example,
        // 6.0 rad becomes about 343.77 degrees, wraps to -16.23, and returns as about -0.283 rad.
        return Mth.wrapDegrees(value * 57.295776F) * 0.017453292F;
    }

    /**
     * Trace state for one tracked animatable.
     */
    public static final class Tracker {
        // Weak, since this tracker is the value under its own animatable in TRACKERS and would
        // otherwise keep that key, and itself, from ever being collected.
        private final WeakReference<Object> animatable;
        private final WeakReference<Entity> entity;
        /**
         * Computed once; label() appends the environment tag on each call instead of storing it.
         */
        private final String baseLabel;

        // State carried into the next evaluation
        private final Map<String, float[]> lastRotations = new HashMap<>();
        /**
         * Per anomaly kind, the animTime of the last logged line; suppressed holds how many lines
         * of that kind were throttled since.
         */
        private final Map<String, Double> lastAnomalyAt = new HashMap<>();
        private final Map<String, Integer> suppressed = new HashMap<>();
        /**
         * Comma list of the modifiers applied in this evaluation, cleared in begin and quoted in
         * bone anomaly messages.
         */
        private final StringBuilder frameModifiers = new StringBuilder();
        private double animTime;
        private double gap;
        private float partialTick;
        private boolean discontinuous;
        private Source frameSource = Source.OTHER;
        private long gameTime;

        /**
         * NaN until a first evaluation reaches end; the discontinuity reason and the spring trace
         * check read it.
         */
        private double lastAnimTime = Double.NaN;
        private float lastPartialTick = Float.NaN;
        private long lastGameTime = Long.MIN_VALUE;
        private Source lastSource = Source.OTHER;
        /**
         * NaN means no motion sample yet. checkEntityMotion tests only lastYaw, so lastX, lastY
         * and lastZ are read only after all four were stored together.
         */
        private float lastYaw = Float.NaN;
        private double lastX = Double.NaN;
        private double lastY;
        private double lastZ;
        /**
         * Zero means no RENDER evaluation so far, which offscreenPose treats as "never rendered".
         */
        private long lastRenderNanos;
        private int animatorsCreated;
        /**
         * NaN until the first begin, which both schedules the first summary and logs the
         * "tracking" line exactly once per tracker.
         */
        private double nextSummaryAt = Double.NaN;
        /**
         * From here the counters and maxima cover one summary window and are zeroed by summary.
         */
        private int evaluations;
        private int renderEvaluations;
        private int offscreenEvaluations;
        private int otherEvaluations;
        private int discontinuities;
        private int duplicateEvaluations;
        private int offscreenRequests;
        private int anomalies;
        private double maxGap;
        private float maxBoneJump;
        private String maxBoneJumpBone = "-";
        private float maxYawStep;
        private float maxPositionStep;
        private float maxSpringShift;
        private float maxSpringSpeed;
        private float maxSpringLag;
        private float maxSpringStep;
        private int springResets;
        // per-evaluation spring accumulation, flushed to anomalies/trace lines at end of frame
        private int frameSprings;
        private int frameResets;
        private int frameJoints;
        private int frameHeldJoints;
        private int frameGroundClamps;
        private int frameColliderPushes;
        private int frameCoherentAxisUses;
        private int frameClampedDeflections;
        private int frameMaxLagHeld;
        private int frameMaxLagJoints;
        private float frameMaxShift;
        private float frameMaxSpeed;
        private float frameMaxLag;
        private float frameMaxStep;
        private float frameMaxAim;
        /**
         * A summary-window maximum, reset by summary, unlike the frame fields around it.
         */
        private float maxSpringAim;
        private String frameMaxLagSpring = "-";
        private String frameMaxAimSpring = "-";
        /**
         * Id of the first spring that reported a non-finite particle this frame; later ones do not
         * overwrite it.
         */
        @Nullable
        private String frameNonFinite;
        // Per-entity summary accumulators, reset in summary()
        private long springCoherentAxisUses;
        private long springClampedDeflections;
        /**
         * animTime at which the next throttled spring trace line is due; NaN means the first one
         * is due.
         */
        private double nextSpringTraceAt = Double.NaN;
        private int springEvaluations;
        private int springHeldEvaluations;
        private int maxHeldJoints;
        private long springGroundClamps;
        private long springColliderPushes;
        private int eulerFlips;
        /**
         * Last quaternion per bone name as x, y, z, w; the arrays are overwritten in place after
         * the first sighting.
         */
        private final Map<String, float[]> lastQuaternions = new HashMap<>();
        /**
         * Reused by every bone in end, so its value is only meaningful inside one loop iteration.
         */
        private final Quaternionf quatScratch = new Quaternionf();
        private int lookAtResolved;
        private int lookAtMissed;
        /**
         * Updated only on resolved look-ups, so after misses it still holds the last resolved
         * distance; summary does not reset it or the two look-at flags.
         */
        private float lastLookAtDistance = Float.NaN;
        private boolean lastLookAtResolved;
        private boolean lookAtSeen;

        Tracker(final Object animatable) {
            this.animatable = new WeakReference<>(animatable);
            // Only Entity animatables get an entity reference; without it the game time, motion
            // and partialTick checks are skipped.
            final Entity entity = animatable instanceof Entity e ? e : null;
            this.entity = new WeakReference<>(entity);
            // "type#id" for entities, for example "azurelib:orb#42", and "SimpleName@hex" for
            // anything else.
            this.baseLabel = entity != null
                    ? typeId(entity) + "#" + entity.getId()
                    : animatable.getClass().getSimpleName() + "@"
                    + Integer.toHexString(System.identityHashCode(animatable));
        }

        @Nullable
        private Entity entity() {
            return this.entity.get();
        }

        String label() {
            // The environment is looked up on every call rather than stored.
            final Entity entity = this.entity();
            return entity != null ? this.baseLabel + "/" + environment(entity) : this.baseLabel;
        }

        void begin(final float partialTick, final double animTime, final double gap, final boolean discontinuous) {
            this.partialTick = partialTick;
            this.animTime = animTime;
            this.gap = gap;
            this.discontinuous = discontinuous;
            // Captures the static source at begin, so a pushSource during the evaluation does not
            // relabel this frame.
            this.frameSource = source;
            final Entity entity = this.entity();
            // Non-entities get Long.MIN_VALUE, and the partialTick check below never runs for
            // them.
            this.gameTime = entity != null ? entity.level().getGameTime() : Long.MIN_VALUE;
            // Clears the modifier list and spring frame totals left over from the previous
            // evaluation.
            this.frameModifiers.setLength(0);
            this.resetSpringFrame();
            this.evaluations++;
            switch (this.frameSource) {
                case RENDER -> {
                    this.renderEvaluations++;
                    // Only RENDER evaluations refresh this time, which offscreenPose later
                    // compares against.
                    this.lastRenderNanos = System.nanoTime();
                }
                case OFFSCREEN -> this.offscreenEvaluations++;
                default -> this.otherEvaluations++;
            }
            // True only on this tracker's first begin: schedules the first summary one interval
            // ahead and logs once.
            if (Double.isNaN(this.nextSummaryAt)) {
                this.nextSummaryAt = animTime + summaryIntervalTicks;
                LOGGER.info("[{}] tracking pose evaluations (source={}, animTime={}, partialTick={})",
                        this.label(), this.frameSource, fmt(animTime), fmt(partialTick));
            }

            // The caller decides what is discontinuous; this only picks a reason. No previous
            // frame gives "first evaluation", a negative gap the backwards text, and any other gap
            // the gap text; lastAnimTime 100 and animTime 95 with gap -5 read "went backwards".
            if (discontinuous) {
                this.discontinuities++;
                final String reason = Double.isNaN(this.lastAnimTime) ? "first evaluation"
                        : gap < 0.0D ? "animTime went backwards" : "animTime gap above 10 ticks";
                // A first evaluation is counted but not reported, since there is nothing to be
                // discontinuous with.
                if (!Double.isNaN(this.lastAnimTime)) {
                    this.anomaly("discontinuity", "pose layer discontinuity ({}): animTime {} -> {} (gap {}); "
                                    + "every modifier resets its state", reason, fmt(this.lastAnimTime),
                            fmt(animTime), fmt(gap));
                }
            } else {
                // maxGap covers continuous frames only, so resets with huge or negative gaps do
                // not distort it.
                this.maxGap = Math.max(this.maxGap, gap);
                // An exact zero gap means the same animTime was evaluated again, whatever the
                // source.
                if (gap == 0.0D) {
                    this.duplicateEvaluations++;
                    this.anomaly("duplicate", "pose evaluated twice at the same animTime {} "
                                    + "(previous source={}, now {}); springs step with dt=0", fmt(animTime),
                            this.lastSource, this.frameSource);
                }
            }
            // Allows 0.001 for float noise: within gameTime 500, a pt of 0.8 then 0.3 is reported,
            // 0.8 then 0.7995 is not.
            if (entity != null && this.gameTime == this.lastGameTime && !Float.isNaN(this.lastPartialTick)
                    && partialTick < this.lastPartialTick - 0.001F) {
                this.anomaly("partialTick", "partialTick went backwards within gameTime {}: {} ({}) -> {} ({}); "
                                + "world-space targets and spring inertia jump", this.gameTime, fmt(this.lastPartialTick),
                        this.lastSource, fmt(partialTick), this.frameSource);
            }

            if (entity != null) {
                this.checkEntityMotion(entity);
            }
            if (verbose) {
                LOGGER.info("[{}] eval source={} animTime={} gap={} pt={} gameTime={} discontinuous={}",
                        this.label(), this.frameSource, fmt(animTime), fmt(gap), fmt(partialTick),
                        this.gameTime, discontinuous);
            }
        }

        private void checkEntityMotion(final Entity entity) {
            // Yaw and position are both sampled at this evaluation's partialTick, so consecutive
            // samples are comparable.
            final float yaw = AzEntityModelSpace.renderYaw(entity, this.partialTick);
            final Vec3 position = entity.getPosition(this.partialTick);
            // Steps are measured only after a previous sample and on continuous frames; the new
            // sample is stored either way, so a reset frame becomes the next baseline.
            if (!this.discontinuous && !Float.isNaN(this.lastYaw)) {
                // Mth.wrapDegrees handles the seam: 179 then -179 is a raw difference of -358,
                // wrapped to 2, so the step is 2 degrees, not 358.
                final float yawStep = Math.abs(Mth.wrapDegrees(yaw - this.lastYaw));
                final double dx = position.x - this.lastX;
                final double dy = position.y - this.lastY;
                final double dz = position.z - this.lastZ;
                final float positionStep = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                this.maxYawStep = Math.max(this.maxYawStep, yawStep);
                this.maxPositionStep = Math.max(this.maxPositionStep, positionStep);
                // Yaw and position jumps are reported only for gaps of at most 2 ticks; the maxima
                // above still include longer gaps.
                if (yawStep > 45.0F && this.gap <= 2.0D) {
                    this.anomaly("yaw", "render yaw jumped {} deg in {} ticks ({} -> {}, source={}, pt={}); "
                                    + "spring chains and look-at targets swing with it", fmt(yawStep), fmt(this.gap),
                            fmt(this.lastYaw), fmt(yaw), this.frameSource, fmt(this.partialTick));
                }
                if (positionStep > 1.5F && this.gap <= 2.0D) {
                    this.anomaly("position", "render position jumped {} blocks in {} ticks (source={}, pt={}); "
                                    + "springs treat it as inertia", fmt(positionStep), fmt(this.gap),
                            this.frameSource, fmt(this.partialTick));
                }
            }
            // Stored unconditionally, including on discontinuous frames.
            this.lastYaw = yaw;
            this.lastX = position.x;
            this.lastY = position.y;
            this.lastZ = position.z;
        }

        /**
         * Records one applied modifier for this evaluation and flags resets that differ from the frame.
         *
         * @param id              short semantic id (e.g. {@code "follow"}, {@code "spring"}).
         * @param weight          modifier weight; values below 1 are appended to the modifier list.
         * @param modifierDiscontinuous true when this modifier saw a discontinuity vs the frame.
         */
        public void modifier(final String id, final float weight, final boolean modifierDiscontinuous) {
            if (this.frameModifiers.length() > 0) {
                this.frameModifiers.append(',');
            }
            this.frameModifiers.append(id);
            if (weight < 0.999F) {
                this.frameModifiers.append('@').append(String.format(Locale.ROOT, "%.2f", weight));
            }
            // "(reset)" marks a modifier that reset on its own; when the whole frame is
            // discontinuous every modifier resets, so the tag is left out.
            if (modifierDiscontinuous && !this.discontinuous) {
                this.frameModifiers.append("(reset)");
            }
        }

        /**
         * Spring chain simulation finished this frame (one call per spring modifier).
         *
         * @param id                   spring modifier id.
         * @param shift                world-space inertia shift applied after entity motion.
         * @param maxSpeed             max particle speed after the step.
         * @param maxLag               max distance from animated position to a simulated particle.
         * @param deltaTicks          simulation step size in ticks.
         * @param reset                true when the step reinitialised particles.
         * @param finite               false if any particle was non-finite after the step.
         * @param groundClamps         particles clamped to the ground this step.
         * @param colliderPushes       particles pushed out of colliders this step.
         * @param heldByGround         particles currently held by the ground.
         * @param joints               total particle count for this spring.
         * @param maxAimDegrees        max deflection of any bone direction vs animated pose.
         * @param coherentAxisUses     near-opposite aim steps that used the coherent axis.
         * @param clampedDeflections   deflections that were clamped.
         */
        public void spring(final String id, final float shift, final float maxSpeed, final float maxLag,
                           final float deltaTicks, final boolean reset, final boolean finite, final int groundClamps,
                           final int colliderPushes, final int heldByGround, final int joints,
                           final float maxAimDegrees, final int coherentAxisUses, final int clampedDeflections) {
            // Summary and frame totals are added before the reset check, so reset steps still
            // count clamps, pushes, joints and aim.
            this.springGroundClamps += groundClamps;
            this.springColliderPushes += colliderPushes;
            this.springCoherentAxisUses += coherentAxisUses;
            this.springClampedDeflections += clampedDeflections;
            this.springEvaluations++;
            this.frameSprings++;
            this.frameJoints += joints;
            this.frameHeldJoints += heldByGround;
            this.frameGroundClamps += groundClamps;
            this.frameColliderPushes += colliderPushes;
            this.frameCoherentAxisUses += coherentAxisUses;
            this.frameClampedDeflections += clampedDeflections;
            if (heldByGround > 0) {
                this.springHeldEvaluations++;
                this.maxHeldJoints = Math.max(this.maxHeldJoints, heldByGround);
            }
            // Only the first non-finite spring id of the frame is kept for the spring-nan message.
            if (!finite && this.frameNonFinite == null) {
                this.frameNonFinite = id;
            }
            if (maxAimDegrees > this.frameMaxAim) {
                this.frameMaxAim = maxAimDegrees;
                this.frameMaxAimSpring = id;
            }
            this.maxSpringAim = Math.max(this.maxSpringAim, maxAimDegrees);
            // Reset steps stop here and never reach the lag, shift, speed and step maxima below;
            // they only add to the reset counters.
            if (reset) {
                this.springResets++;
                this.frameResets++;
                return;
            }
            // The held and joint counts are taken from the same spring as the largest lag, for the
            // spring-lag message.
            if (maxLag > this.frameMaxLag) {
                this.frameMaxLag = maxLag;
                this.frameMaxLagSpring = id;
                this.frameMaxLagHeld = heldByGround;
                this.frameMaxLagJoints = joints;
            }
            this.frameMaxShift = Math.max(this.frameMaxShift, shift);
            this.frameMaxSpeed = Math.max(this.frameMaxSpeed, maxSpeed);
            this.frameMaxStep = Math.max(this.frameMaxStep, deltaTicks);
            this.maxSpringShift = Math.max(this.maxSpringShift, shift);
            this.maxSpringSpeed = Math.max(this.maxSpringSpeed, maxSpeed);
            this.maxSpringLag = Math.max(this.maxSpringLag, maxLag);
            this.maxSpringStep = Math.max(this.maxSpringStep, deltaTicks);
        }

        private void resetSpringFrame() {
            // Chained assignments zero every frame accumulator at begin so end reports only this
            // evaluation.
            this.frameSprings = this.frameResets = this.frameJoints = 0;
            this.frameHeldJoints = this.frameGroundClamps = this.frameColliderPushes = 0;
            this.frameCoherentAxisUses = this.frameClampedDeflections = 0;
            this.frameMaxAim = this.frameMaxLag = this.frameMaxSpeed = this.frameMaxShift = this.frameMaxStep = 0F;
            this.frameMaxLagHeld = this.frameMaxLagJoints = 0;
            this.frameMaxLagSpring = this.frameMaxAimSpring = "-";
            this.frameNonFinite = null;
        }

        private void endSpringFrame() {
            // Frames without a spring call produce no spring anomalies or trace lines.
            if (this.frameSprings == 0) {
                return;
            }
            if (this.frameNonFinite != null) {
                this.anomaly("spring-nan", "spring '{}' produced a non-finite particle position",
                        this.frameNonFinite);
            }
            // Aim is checked against the fixed 150-degree limit, not a configurable threshold.
            if (this.frameMaxAim > AIM_WARN_DEGREES) {
                this.anomaly("spring-aim", "spring '{}' had to turn a bone {} deg from its animated "
                                + "direction (coherent axis used {} times, deflection clamped {} times this frame); "
                                + "near 180 deg the shortest-arc axis is unstable",
                        this.frameMaxAimSpring, fmt(this.frameMaxAim), this.frameCoherentAxisUses,
                        this.frameClampedDeflections);
            }
            // Shift, speed and lag use the configurable thresholds; because reset steps skip those
            // maxima, a frame made only of resets stays at 0 and never reports them.
            if (this.frameMaxShift > springShiftBlocks) {
                this.anomaly("spring-shift",
                        "springs shifted {} blocks of inertia in {} ticks (source={}, pt={}); "
                                + "entity position moved that far between evaluations", fmt(this.frameMaxShift),
                        fmt(this.gap), this.frameSource, fmt(this.partialTick));
            }
            if (this.frameMaxSpeed > springSpeedBlocks) {
                this.anomaly("spring-speed", "spring particle speed {} blocks/tick (dt={}, source={})",
                        fmt(this.frameMaxSpeed), fmt(this.frameMaxStep), this.frameSource);
            }
            if (this.frameMaxLag > springLagBlocks) {
                this.anomaly("spring-lag", "spring '{}' is {} blocks from its animated position "
                                + "(dt={}, source={}, yaw={}, {})", this.frameMaxLagSpring, fmt(this.frameMaxLag),
                        fmt(this.frameMaxStep), this.frameSource, fmt(this.lastYaw),
                        this.frameMaxLagHeld > 0
                                ? "ground collision holding " + this.frameMaxLagHeld + "/"
                                + this.frameMaxLagJoints + " joints"
                                : this.frameColliderPushes > 0
                                ? "colliders pushed " + this.frameColliderPushes + " times"
                                : "no ground or collider contact");
            }
            // A fixed 3-tick limit on the largest step size taken by any spring this frame.
            if (this.frameMaxStep > 3.0F) {
                this.anomaly("spring-dt", "springs stepped {} ticks in one evaluation (source={}); "
                        + "frame hitch or skipped evaluations", fmt(this.frameMaxStep), this.frameSource);
            }
            if (!springTrace) {
                return;
            }
            // Frames with resets or a non-render source are always traced; the rest at most once per
            // springTraceIntervalTicks of animTime
            final boolean due = Double.isNaN(this.nextSpringTraceAt) || this.animTime >= this.nextSpringTraceAt
                    || this.animTime < this.lastAnimTime;
            // Runs before end updates lastAnimTime, so it holds the previous frame. With an
            // interval of 10 and a line at 100, the next is due at 110; a RENDER frame at 105
            // without resets is skipped, but one with a reset logs and moves the due point to 115.
            if (!due && this.frameResets <= 0 && this.frameSource == Source.RENDER) {
                return;
            }
            // Scheduled from this frame's animTime, so a forced line also pushes back the next
            // periodic one.
            this.nextSpringTraceAt = this.animTime + springTraceIntervalTicks;
            LOGGER.info("[{}] springs n={} resets={} source={} pt={} dt={} shift={} speed={} lag={}({}) "
                            + "aim={}({}) coherent={} clamped={} "
                            + "ground[clamps={}, held={}/{}] colliders={} yaw={} gameTime={}",
                    this.label(), this.frameSprings, this.frameResets, this.frameSource, fmt(this.partialTick),
                    fmt(this.frameMaxStep), fmt(this.frameMaxShift), fmt(this.frameMaxSpeed),
                    fmt(this.frameMaxLag), this.frameMaxLagSpring, fmt(this.frameMaxAim), this.frameMaxAimSpring,
                    this.frameCoherentAxisUses, this.frameClampedDeflections, this.frameGroundClamps, this.frameHeldJoints,
                    this.frameJoints, this.frameColliderPushes, fmt(this.lastYaw), this.gameTime);
        }

        /**
         * Look-at target resolution for one look-at modifier.
         *
         * @param id       modifier id.
         * @param resolved target found and applied.
         * @param distance blocks from head to target when resolved.
         * @param finite   target position had finite coordinates (non-finite target is an anomaly).
         */
        public void lookAt(final String id, final boolean resolved, final float distance, final boolean finite) {
            // Hits and misses are summary counts; the distance is kept only for hits.
            if (resolved) {
                this.lookAtResolved++;
                this.lastLookAtDistance = distance;
            } else {
                this.lookAtMissed++;
            }
            // Transitions log only in verbose mode and after the first call. The previous result
            // is shared by every look-at id, so two modifiers that disagree in one frame both log.
            if (this.lookAtSeen && resolved != this.lastLookAtResolved && verbose) {
                LOGGER.info("[{}] look-at '{}' target {}", this.label(), id,
                        resolved ? "acquired (" + fmt(distance) + " blocks)" : "lost");
            }
            this.lookAtSeen = true;
            this.lastLookAtResolved = resolved;
            // The id is part of the kind, so each look-at modifier has its own cooldown; a
            // non-finite target is never also checked for closeness.
            if (!finite) {
                this.anomaly("lookat-nan:" + id, "look-at '{}' resolved a non-finite target", id);
            } else if (resolved && distance < 0.05F) {
                // Very close targets give an unstable aim direction
                this.anomaly("lookat-close:" + id, "look-at '{}' target is {} blocks from the head; "
                        + "aim direction is unstable this close", id, fmt(distance));
            }
        }

        /**
         * Called through the static end after all modifier reports for this evaluation.
         */
        void end(final List<AzPoseBone> touched) {
            // Flush spring stats gathered during this evaluation
            this.endSpringFrame();

            // Previous quaternion and Euler angles are kept per bone name and updated in place
            final int n = touched.size();
            // Largest orientation change among this frame's compared bones; the bone stays null if
            // none was compared.
            float frameMaxJump = 0.0F;
            String frameMaxBone = null;
            for (int i = 0; i < n; i++) {
                final AzBone bone = touched.get(i).bone();
                // Entries without a bone are skipped and keep no history.
                if (bone == null) {
                    continue;
                }
                final float x = bone.getRotX();
                final float y = bone.getRotY();
                final float z = bone.getRotZ();
                final String name = bone.getName();
                // A non-finite bone gets its own anomaly kind by name, and its history is dropped
                // so the next finite value starts a new baseline instead of counting as a jump.
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                    this.anomaly("nan:" + name, "bone '{}' has a non-finite rotation ({}, {}, {}) "
                            + "after modifiers [{}]", name, x, y, z, this.frameModifiers);
                    this.lastRotations.remove(name);
                    this.lastQuaternions.remove(name);
                    continue;
                }
                // Builds the orientation from the three Euler angles, z first, then y, then x.
                final Quaternionf q = this.quatScratch.rotationZYX(z, y, x);
                final float[] lastQ = this.lastQuaternions.get(name);
                final float[] lastE = this.lastRotations.get(name);
                // Both history arrays must exist; a first sighting only stores the baseline and is
                // not compared.
                if (lastQ != null && lastE != null) {
                    // Jumps are measured only on continuous frames with a gap of at most 2 ticks,
                    // but the history below is updated for every finite bone.
                    if (!this.discontinuous && this.gap <= 2.0D) {
                        // The absolute dot product treats q and -q as the same orientation, and
                        // the angle is 2 * acos(|dot|); clamping to 1 avoids acos returning NaN on
                        // rounding. For example, |dot| = 0.5 gives 2 * 60 = 120 degrees.
                        final float dot = Math.abs(q.x * lastQ[0] + q.y * lastQ[1] + q.z * lastQ[2]
                                + q.w * lastQ[3]);
                        final float jump = 2.0F * (float) Math.acos(Math.min(1.0F, dot)) * (180.0F / (float) Math.PI);
                        // A large jump in Euler components with a small quaternion jump means the Euler
                        // representation changed while the orientation stayed nearly the same
                        final float eulerJump = Math.max(Math.abs(wrapRadians(x - lastE[0])),
                                Math.max(Math.abs(wrapRadians(y - lastE[1])),
                                        Math.abs(wrapRadians(z - lastE[2])))) * (180.0F / (float) Math.PI);
                        // With the default threshold of 60, an Euler step of 180 degrees but an
                        // orientation change of 5 counts as a flip; the orientation change must
                        // stay below 30, half the threshold.
                        if (eulerJump > boneJumpDegrees && jump < boneJumpDegrees * 0.5F) {
                            this.eulerFlips++;
                            if (verbose) {
                                LOGGER.info("[{}] bone '{}' Euler angles flipped {} deg but orientation "
                                                + "only changed {} deg (equivalent representation)", this.label(),
                                        name, fmt(eulerJump), fmt(jump));
                            }
                        }
                        // Keeps the single largest jump of the frame and its bone name.
                        if (jump > frameMaxJump) {
                            frameMaxJump = jump;
                            frameMaxBone = name;
                        }
                    }
                    // Overwrites the stored arrays in place, so no new arrays are allocated after
                    // a bone's first sighting.
                    lastQ[0] = q.x;
                    lastQ[1] = q.y;
                    lastQ[2] = q.z;
                    lastQ[3] = q.w;
                    lastE[0] = x;
                    lastE[1] = y;
                    lastE[2] = z;
                } else {
                    this.lastQuaternions.put(name, new float[]{q.x, q.y, q.z, q.w});
                    this.lastRotations.put(name, new float[]{x, y, z});
                }
            }
            // Only the largest bone jump of the frame is tracked and reported
            if (frameMaxJump > this.maxBoneJump) {
                // The summary maximum and its bone name are taken from the frame maximum.
                this.maxBoneJump = frameMaxJump;
                this.maxBoneJumpBone = frameMaxBone;
            }
            // One bone anomaly per frame at most, naming the bone with the largest jump above the
            // threshold.
            if (frameMaxBone != null && frameMaxJump > boneJumpDegrees) {
                this.anomaly("bone", "bone '{}' orientation changed {} deg in {} ticks after modifiers "
                                + "[{}] (source={}, pt={}, gameTime={})", frameMaxBone, fmt(frameMaxJump),
                        fmt(this.gap), this.frameModifiers, this.frameSource, fmt(this.partialTick), this.gameTime);
            }

            // The last* values are updated only after every check in this method, so the spring
            // trace and the next begin compare against this frame.
            this.lastAnimTime = this.animTime;
            this.lastPartialTick = this.partialTick;
            this.lastGameTime = this.gameTime;
            this.lastSource = this.frameSource;

            // The next summary is scheduled from the current animTime, not from the old target.
            // With an interval of 100 and a first begin at 5, the first summary is at 105; ending
            // at 107 logs it and schedules 207; if animTime goes backwards the summary waits until
            // it reaches 207 again.
            if (!Double.isNaN(this.nextSummaryAt) && this.animTime >= this.nextSummaryAt) {
                this.summary();
                this.nextSummaryAt = this.animTime + summaryIntervalTicks;
            }
        }

        private void summary() {
            // Uses the entity's current coordinates, not the partialTick position sampled in
            // begin.
            final Entity entity = this.entity();
            final String position = entity == null ? "-"
                    : String.format(Locale.ROOT, "%.2f,%.2f,%.2f", entity.getX(), entity.getY(), entity.getZ());
            LOGGER.info("[{}] summary evals={} (render={}, offscreen={}, other={}, offscreenRequests={}) "
                            + "discontinuities={} duplicates={} maxGap={} maxYawStep={} maxPosStep={} "
                            + "maxBoneJump={}({}) eulerFlips={} springs[resets={}, maxShift={}, maxSpeed={}, maxLag={}, "
                            + "maxDt={}, groundHeld={}/{} evals (max {} joints), groundClamps={}, "
                            + "colliderPushes={}, maxAim={}, coherentAxis={}, clampedDeflections={}] "
                            + "lookAt[hit={}, miss={}, lastDist={}] anomalies={} pos={} gameTime={}",
                    this.label(), this.evaluations, this.renderEvaluations, this.offscreenEvaluations,
                    this.otherEvaluations, this.offscreenRequests, this.discontinuities, this.duplicateEvaluations,
                    fmt(this.maxGap), fmt(this.maxYawStep), fmt(this.maxPositionStep), fmt(this.maxBoneJump),
                    this.maxBoneJumpBone, this.eulerFlips, this.springResets, fmt(this.maxSpringShift),
                    fmt(this.maxSpringSpeed), fmt(this.maxSpringLag), fmt(this.maxSpringStep),
                    this.springHeldEvaluations, this.springEvaluations, this.maxHeldJoints,
                    this.springGroundClamps, this.springColliderPushes, fmt(this.maxSpringAim),
                    this.springCoherentAxisUses, this.springClampedDeflections, this.lookAtResolved, this.lookAtMissed,
                    fmt(this.lastLookAtDistance), this.anomalies, position, this.gameTime);
            // Zeroes the window counters. animatorsCreated, lastLookAtDistance, per-bone history
            // and the anomaly throttle maps persist.
            this.evaluations = this.renderEvaluations = this.offscreenEvaluations = this.otherEvaluations = 0;
            this.discontinuities = this.duplicateEvaluations = this.offscreenRequests = this.anomalies = 0;
            this.maxGap = 0.0D;
            this.maxYawStep = this.maxPositionStep = this.maxBoneJump = this.maxSpringShift = 0.0F;
            this.maxSpringSpeed = this.maxSpringLag = this.maxSpringStep = 0.0F;
            this.maxBoneJumpBone = "-";
            this.springResets = 0;
            this.eulerFlips = 0;
            this.springHeldEvaluations = this.springEvaluations = this.maxHeldJoints = 0;
            this.springGroundClamps = this.springColliderPushes = 0;
            this.springCoherentAxisUses = this.springClampedDeflections = 0;
            this.maxSpringAim = 0.0F;
            this.lookAtResolved = this.lookAtMissed = 0;
        }

        void anomaly(final String kind, final String message, final Object... args) {
            // The count includes suppressed anomalies, so the summary can exceed the number of
            // warn lines.
            this.anomalies++;
            // A tracker that has seen no begin has animTime 0.0, so an anomaly such as a rebind
            // before the first evaluation is timed at 0.
            final double now = Double.isNaN(this.animTime) ? 0.0D : this.animTime;
            // Sustained states repeat the same anomaly every frame: collapse to one line per cooldown
            // window and report how many were suppressed
            final Double last = this.lastAnomalyAt.get(kind);
            // Suppressed only when not verbose and the kind last logged within 20 ticks and not
            // later than now. Logged at 100, the same kind at 110 is counted silently; at 121 it
            // logs again with "(+n similar suppressed)". An earlier animTime always logs.
            if (!verbose && last != null && now - last < ANOMALY_COOLDOWN_TICKS && now >= last) {
                this.suppressed.merge(kind, 1, Integer::sum);
                return;
            }
            this.lastAnomalyAt.put(kind, now);
            // Removing the count resets it, so each logged line reports only what was suppressed
            // since the previous one.
            final Integer skipped = this.suppressed.remove(kind);
            // The label is prepended to the arguments to fill the "[{}]" placeholder added in
            // front of the message.
            final Object[] full = new Object[args.length + 1];
            full[0] = this.label();
            System.arraycopy(args, 0, full, 1, args.length);
            final String suffix = skipped == null ? "" : " (+" + skipped + " similar suppressed)";
            // The message and suffix are joined into the format string before log4j fills the
            // placeholders.
            LOGGER.warn("[{}] " + message + suffix, full);
        }
    }

    /** Per-entity server watchdog state for hitbox pose report traffic. */
    private static final class ServerTracker {
        private final String label;
        @Nullable
        private UUID reporter;
        /**
         * Long.MIN_VALUE marks "no accepted report yet", which skips the gap warning.
         */
        private long lastAcceptTime = Long.MIN_VALUE;
        private long lastLogTime = Long.MIN_VALUE;
        private int accepted;
        private int rejected;
        private int switches;

        ServerTracker(final Entity entity) {
            this.label = typeId(entity) + "#" + entity.getId() + "/server";
        }

        boolean shouldLog(final long gameTime) {
            // Logs the first time, then when 20 game ticks have passed or game time went
            // backwards. Last logged at 100, a call at 110 returns false and one at 120 returns
            // true.
            if (this.lastLogTime == Long.MIN_VALUE || gameTime - this.lastLogTime >= 20L
                    || gameTime < this.lastLogTime) {
                // The time is stored only when a line is allowed, so suppressed calls do not
                // extend the window.
                this.lastLogTime = gameTime;
                return true;
            }
            return false;
        }
    }
}
