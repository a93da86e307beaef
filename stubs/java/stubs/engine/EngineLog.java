package stubs.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine's side of the calls that Java reports to it: the engine stand-in
 * libraries in stubs/engine/ hand each call they receive here as one line, such as
 * {@code nativeHttpRequestHandler(true, "r1", 200, null, [5 bytes], "...")}. The line is printed
 * (so a run shows what the engine received) and kept, so that a test can read it.
 */
public final class EngineLog {
    private static final List<String> lines = new ArrayList<String>();

    private EngineLog() {
    }

    /** Called by the engine stand-in for every call it receives. */
    public static void add(String line) {
        System.out.println("engine: " + line);
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    public static List<String> lines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /**
     * Waits up to timeoutMs for a line that starts with prefix and returns it, or null. Calls
     * that arrive from worker threads are seen as they come.
     */
    public static String await(String prefix, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }
}
