/*
 * Runs a watchdog for one call at a time. start records the calling thread and schedules a check 5
 * seconds later and then every 3 seconds. Each mark refreshes the stage and its time. When a check
 * finds no mark for at least 4.5 seconds, it logs the gap, the recorded thread's state and up to
 * 12 of its top stack frames. A generation number ties each scheduled task to its State, so a task
 * left over from an earlier call returns at once. All shared fields are guarded by the class lock,
 * and logging happens outside it.
 */
package app.feature.call;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Passive connection trace for one call at a time.
 *
 * A worker thread samples the stack of the thread that started the trace
 * whenever no stage has been marked for a while. Failures are swallowed so
 * diagnostics never affect the caller.
 */
public final class CallConnectionTrace {
    private static final String TAG = "VeyaCallTrace";
    /**
     * A single daemon thread means checks never overlap and the tracer never keeps the process
     * alive.
     */
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "veya-call-trace");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * These three fields are read and written only under the class lock.
     */
    private static ScheduledFuture<?> task;
    private static State current;
    private static long generation;

    private CallConnectionTrace() {}

    public static void start(long callId) {
        try {
            synchronized (CallConnectionTrace.class) {
                // Starting again with the active call id keeps the existing task and State; only
                // the POLL_START mark below runs, which refreshes the stall timer.
                if (current == null || current.callId != callId) {
                    cancelTask();
                    current = new State(
                            callId,
                            ++generation,
                            Thread.currentThread());
                    // The generation is captured for the task, so watch can tell whether it still
                    // belongs to the current trace.
                    long activeGeneration = current.generation;
                    task = EXECUTOR.scheduleAtFixedRate(
                            () -> watch(activeGeneration),
                            5,
                            3,
                            TimeUnit.SECONDS);
                }
            }
            mark(callId, "POLL_START", "");
        } catch (RuntimeException ignored) {
            // Tracing is strictly passive and must not affect call startup.
        }
    }

    public static void mark(long callId, String stage, String detail) {
        try {
            synchronized (CallConnectionTrace.class) {
                // Marks for another call id are still logged but do not reset the stall timer.
                if (current != null && current.callId == callId) {
                    current.lastMark = System.nanoTime();
                    current.stage = clean(stage);
                }
            }
            log("stage=" + clean(stage) + " callId=" + callId + " " + clean(detail));
        } catch (RuntimeException ignored) {}
    }

    public static void visibility(boolean visible) {
        try {
            long callId;
            String stage;
            synchronized (CallConnectionTrace.class) {
                if (current == null) return;
                callId = current.callId;
                // Visibility changes are recorded as marks against whichever call is active.
                stage = visible ? "ACTIVITY_START" : "ACTIVITY_STOP";
            }
            mark(callId, stage, "");
        } catch (RuntimeException ignored) {}
    }

    public static void stop(long callId, String stage) {
        try {
            synchronized (CallConnectionTrace.class) {
                if (current == null || current.callId != callId) return;
                // current is cleared under the lock, so a check already running or queued finds
                // null and returns.
                current = null;
                cancelTask();
            }
            log("stage=" + clean(stage) + " callId=" + callId);
        } catch (RuntimeException ignored) {}
    }

    public static void stopActive(String stage) {
        try {
            long callId;
            synchronized (CallConnectionTrace.class) {
                if (current == null) return;
                callId = current.callId;
            }
            // stop checks the id again, so if a new call started in between, that call's trace is
            // left alone.
            stop(callId, stage);
        } catch (RuntimeException ignored) {}
    }

    private static void cancelTask() {
        // Cancelling without interrupt lets a running check finish; the generation check keeps it
        // harmless.
        if (task != null) task.cancel(false);
        task = null;
    }

    private static void watch(long activeGeneration) {
        try {
            State state;
            long stalledMs;
            String stage;
            synchronized (CallConnectionTrace.class) {
                state = current;
                if (state == null || state.generation != activeGeneration) return;
                // For example, with no marks after start the first check at 5 s sees a gap of
                // about 5000 ms, which is at least 4500, and samples. A mark at 4 s leaves a gap
                // of about 1000 ms, so that check returns.
                stalledMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - state.lastMark);
                if (stalledMs < 4_500) return;
                stage = state.stage;
            }
            log("stage=WAIT_SAMPLE callId=" + state.callId
                    + " last=" + stage
                    + " gapMs=" + stalledMs
                    + " mainState=" + state.mainThread.getState().name());
            // The stack is read outside the lock, so a slow read does not block marks.
            StackTraceElement[] stack = state.mainThread.getStackTrace();
            int limit = Math.min(stack.length, 12);
            for (int index = 0; index < limit; index++) {
                StackTraceElement element = stack[index];
                log("stage=MAIN_STACK callId=" + state.callId
                        + " frame=" + index
                        + " method=" + clean(element.getClassName() + "." + element.getMethodName())
                        + " line=" + element.getLineNumber());
            }
        } catch (RuntimeException ignored) {}
    }

    private static String clean(String value) {
        if (value == null) return "";
        // Every character other than letters, digits, underscore, dot, dollar, colon, equals,
        // space and hyphen becomes an underscore, and the result is cut to 240 characters; for
        // example "a/b" becomes "a_b".
        String clean = value.replaceAll("[^A-Za-z0-9_.$:= -]", "_");
        return clean.substring(0, Math.min(clean.length(), 240));
    }

    private static void log(String message) {
        try {
            Log.i(TAG, message);
        } catch (RuntimeException ignored) {}
    }

    private static final class State {
        final long callId;
        final long generation;
        final Thread mainThread;
        long lastMark;
        String stage;

        State(long callId, long generation, Thread mainThread) {
            this.callId = callId;
            this.generation = generation;
            this.mainThread = mainThread;
            lastMark = System.nanoTime();
            stage = "POLL_START";
        }
    }
}
