/*
 * Records each event of the AzureLib/PoseDebug logger as one 'LEVEL message' string, which tests
 * then count by substring.
 */
package mod.azure.azurelib.animation.pose.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects what the pose debug logger writes, one "LEVEL message" string a line.
 */
final class LogLines extends AbstractAppender {
    /**
     * Copy-on-write, so a test can stream the lines while logging appends to them.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    private LogLines() {
        // No filter or layout; append builds its own text, and true makes the appender ignore
        // exceptions.
        super("lines", null, null, true, Property.EMPTY_ARRAY);
    }

    static LogLines attach() {
        final LogLines appender = new LogLines();
        // Started before it is added, since Log4j hands events only to started appenders.
        appender.start();
        ((Logger) LogManager.getLogger("AzureLib/PoseDebug")).addAppender(appender);
        return appender;
    }

    @Override
    public void append(final LogEvent event) {
        this.lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
    }

    /** Asserts how many lines hold {@code text}. */
    void assertCount(final int expected, final String text) {
        // Matches by substring, so one text may count several lines.
        assertEquals(expected, this.lines.stream().filter(line -> line.contains(text)).count(),
                () -> "lines holding '" + text + "' in " + String.join("\n", this.lines));
    }

    void assertHas(final String text) {
        // Exactly one matching line, not at least one.
        this.assertCount(1, text);
    }
}
