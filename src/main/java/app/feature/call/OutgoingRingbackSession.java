/*
 * Keeps one ringback at a time, keyed by owner, generation and call id. It turns focus reports
 * into driver pause, volume and resume calls. It ends for good on LOSS, on a driver failure, on
 * mediaReady or on close. No locking is used; the public methods and the focus listener all read
 * and change current.
 */
package app.feature.call;

/**
 * Android-free ringback owner. The Android driver is a plain player; focus
 * decisions and terminal cleanup are made here.
 */
public final class OutgoingRingbackSession {
    public enum Focus { GAIN, DUCK, TRANSIENT_LOSS, LOSS }

    public interface FocusListener {
        void changed(Focus focus);
    }

    public interface Driver {
        boolean open(FocusListener listener);
        boolean resume();
        void pause();
        void volume(float gain);
        void close();
    }

    private static final class Entry {
        final String owner;
        final long generation;
        long callId;
        final Driver driver;
        /**
         * GAIN is the default, so an open with no focus report starts playback at full volume.
         */
        Focus focus = Focus.GAIN;
        boolean playing;
        /**
         * Stays true until open returns, so focus reports during open are only recorded.
         */
        boolean opening = true;

        Entry(String owner, long generation, long callId, Driver driver) {
            this.owner = owner;
            this.generation = generation;
            this.callId = callId;
            this.driver = driver;
        }
    }

    private Entry current;

    public boolean begin(
            String owner,
            long generation,
            long callId,
            Driver driver) {
        if (owner == null || owner.trim().isEmpty()
                || generation <= 0 || callId < 0 || driver == null) {
            throw new IllegalArgumentException("Invalid ringback lease");
        }
        // Repeating the active lease succeeds without reopening, and any other lease is refused
        // while one is active.
        if (matches(owner, generation, callId)) return true;
        if (current != null) return false;
        Entry entry = new Entry(owner, generation, callId, driver);
        current = entry;
        try {
            // Focus changes reported while the driver is opening are only
            // recorded; they are applied once open has returned.
            if (!driver.open(focus -> {
                if (current == entry) {
                    entry.focus = focus;
                    if (!entry.opening) applyFocus(entry);
                }
            }) || current != entry) {
                finish(entry);
                return false;
            }
            entry.opening = false;
            applyFocus(entry);
            // applyFocus can finish the entry on LOSS or a failed resume, so the result reflects
            // whether it is still current.
            return current == entry;
        } catch (RuntimeException error) {
            finish(entry);
            return false;
        }
    }

    private void applyFocus(Entry entry) {
        if (current != entry) return;
        try {
            if (entry.focus == Focus.LOSS) {
                finish(entry);
            } else if (entry.focus == Focus.TRANSIENT_LOSS) {
                if (entry.playing) entry.driver.pause();
                entry.playing = false;
            } else {
                // DUCK plays at 0.2 gain and GAIN at 1.0; when already playing, only the volume
                // changes.
                entry.driver.volume(entry.focus == Focus.DUCK ? 0.2f : 1f);
                if (!entry.playing) {
                    // A failed resume ends the session rather than leaving it silent but still
                    // active.
                    if (!entry.driver.resume()) {
                        finish(entry);
                    } else {
                        entry.playing = true;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Any driver exception, including a failed volume change, finishes the entry.
            finish(entry);
        }
    }

    public boolean matches(String owner, long generation, long callId) {
        return current != null
                && current.owner.equals(owner)
                && current.generation == generation
                && current.callId == callId;
    }

    /**
     * Attaches the real call id to a lease begun with call id 0. After that, only the same id is
     * accepted: begin(o, 3, 0) then bind(o, 3, 42) gives true, and a later bind(o, 3, 43) gives
     * false.
     */
    public boolean bind(String owner, long generation, long callId) {
        if (callId <= 0 || current == null
                || !current.owner.equals(owner)
                || current.generation != generation
                || current.callId != 0 && current.callId != callId) {
            return false;
        }
        current.callId = callId;
        return true;
    }

    public void mediaReady(String owner, long generation, long callId) {
        // The tone stops once media is ready, which needs an exact match including the bound id.
        if (callId <= 0 || !matches(owner, generation, callId)) return;
        finish(current);
    }

    public void close(String owner, long generation) {
        // Close matches on owner and generation only, whatever call id is bound.
        if (current == null || !current.owner.equals(owner)
                || current.generation != generation) return;
        finish(current);
    }

    public void closeAll() {
        if (current != null) finish(current);
    }

    private void finish(Entry entry) {
        // current is cleared before the driver closes, so calls made during close see no entry,
        // and driver errors are swallowed.
        if (current != entry) return;
        current = null;
        try {
            entry.driver.close();
        } catch (RuntimeException ignored) {}
    }
}
