/*
 * Writes each message as one line on standard error with its time, level name and thread name. The
 * lowest level to write is read once, when the class loads, so changing the property later has no
 * effect. Each public method passes a fixed index into the level table; warn and warning share one
 * index. The Throwable variants add the stack trace after the message.
 */
package welroren.secsignerext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The server's log: one line per message on standard error, with time, level and thread.
 * The lowest level written is read from the system property {@code log.level} (default INFO).
 */
public final class Log {

    /**
     * The index is the severity, and write compares indexes, so reordering this table changes
     * which messages pass.
     */
    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "NOTICE", "WARN", "ERROR"};

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * For example, "warn" gives 4, which drops trace, debug, info and notice.
     */
    private static final int threshold = levelOf(System.getProperty("log.level", "INFO"));

    private Log() {
    }

    private static int levelOf(String name) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(name)) return i;
        }
        // An unknown or misspelt level name falls back to INFO.
        return 2;
    }

    private static void write(int level, String message, Throwable t) {
        // With the default threshold of 2, debug (1) returns here and warn (4) is written.
        if (level < threshold) return;
        StringBuilder line = new StringBuilder();
        line.append(LocalDateTime.now().format(TIME)).append(' ').append(LEVELS[level])
                .append(" [").append(Thread.currentThread().getName()).append("] ").append(message);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            // The trace starts on a new line, so a message with a Throwable spans several lines.
            line.append(System.lineSeparator()).append(trace);
        }
        System.err.println(line);
    }

    public static void trace(String message) {
        write(0, message, null);
    }

    public static void debug(String message) {
        write(1, message, null);
    }

    public static void info(String message) {
        write(2, message, null);
    }

    public static void notice(String message) {
        write(3, message, null);
    }

    public static void warn(String message) {
        write(4, message, null);
    }

    public static void warning(String message) {
        write(4, message, null);
    }

    public static void error(String message) {
        write(5, message, null);
    }

    public static void error(Throwable t) {
        // The throwable's toString is the message; a null t prints "null" and adds no trace.
        write(5, String.valueOf(t), t);
    }

    public static void error(Throwable t, String message) {
        write(5, message, t);
    }

    public static void errorWithException(Throwable t, String message) {
        write(5, message, t);
    }

    public static void exception(Throwable t) {
        write(5, String.valueOf(t), t);
    }

    public static void exception(Throwable t, String message) {
        write(5, message, t);
    }
}
