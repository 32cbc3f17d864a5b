/*
 * Tracks at most one outgoing system call at a time, tied to an owner string and a generation
 * number, and turns driver callbacks into `Events` for whoever began it. `begin` installs the
 * entry before handing the driver an `Observer`, whose callbacks do nothing once their entry is no
 * longer current, so late calls from an old session cannot reach a newer one. A registered
 * `Control` sends `ready(true)` once; a failure or disconnect clears the session, sends
 * `ready(false)` if ready was not yet sent, disconnects the control and reports `lost`.
 * `activate`, `speaker` and `mute` act only for the owner and generation of a registered session,
 * and `close` ends it without reporting `lost`.
 */
package app.feature.call;

public final class OutgoingSystemCallSession {
    public interface Control {
        void activate(Completion completion);

        void speaker(boolean enabled, Completion completion);

        void mute(boolean muted, Completion completion);

        void disconnect();
    }

    public interface Completion {
        void complete(boolean success);
    }

    public interface Driver {
        void add(Observer observer);
    }

    public interface Observer {
        boolean isCurrent();

        void registered(Control control);

        void failed();

        void disconnected();

        void muted(boolean muted);

        void speakerChanged(boolean enabled);
    }

    public interface Events {
        void ready(boolean success);

        void routeFailed();

        void muted(boolean muted);

        void speakerChanged(boolean enabled);

        void lost();
    }

    private static final class Entry {
        final String owner;
        final long generation;
        final Events events;
        Control control;
        boolean readySent;
        boolean activeRequested;
        boolean active;

        Entry(String owner, long generation, Events events) {
            this.owner = owner;
            this.generation = generation;
            this.events = events;
        }
    }

    private Entry current;

    public void begin(String owner, long generation, Driver driver, Events events) {
        if (owner == null || owner.isEmpty() || generation < 0) {
            throw new IllegalArgumentException("invalid owner");
        }
        // Only one session may exist; the caller must `close` it, or the driver must fail it,
        // before a new `begin`.
        if (current != null) throw new IllegalStateException("system call already owned");
        Entry entry = new Entry(owner, generation, events);
        // Set before `driver.add` so that `isCurrent` already returns true and callbacks made
        // during `add` reach this entry.
        current = entry;
        try {
            driver.add(new Observer() {
                @Override
                public boolean isCurrent() {
                    return current == entry;
                }

                @Override
                public void registered(Control control) {
                    if (control == null) {
                        fail(entry);
                        return;
                    }
                    if (current != entry) {
                        // A control that arrives after its session ended is disconnected at once,
                        // so it is not left open with no owner.
                        safeDisconnect(control);
                        return;
                    }
                    if (entry.control != null) {
                        // A second registration of the same control is ignored; a different
                        // control is disconnected and the first one is kept.
                        if (entry.control != control) safeDisconnect(control);
                        return;
                    }
                    entry.control = control;
                    try {
                        signalReady(entry, true);
                    } catch (RuntimeException exception) {
                        // `readySent` is already true here, so `fail` sends no second ready; it
                        // disconnects the stored control and reports `lost`.
                        fail(entry);
                    }
                }

                @Override
                public void failed() {
                    fail(entry);
                }

                @Override
                public void disconnected() {
                    fail(entry);
                }

                @Override
                public void muted(boolean muted) {
                    if (current == entry) entry.events.muted(muted);
                }

                @Override
                public void speakerChanged(boolean enabled) {
                    if (current == entry) entry.events.speakerChanged(enabled);
                }
            });
        } catch (RuntimeException exception) {
            // If `add` throws, the caller still gets `ready(false)` followed by `lost`.
            fail(entry);
        }
    }

    private void signalReady(Entry entry, boolean success) {
        // Ready is sent at most once per entry, with whichever result comes first.
        if (entry.readySent) return;
        entry.readySent = true;
        entry.events.ready(success);
    }

    private void fail(Entry entry) {
        // This guard makes repeated failure callbacks, and failures after `close`, do nothing.
        if (current != entry) return;
        // Cleared before any event runs, so a handler that checks `owns` or calls `begin` sees no
        // session.
        current = null;
        try {
            signalReady(entry, false);
        } finally {
            if (entry.control != null) safeDisconnect(entry.control);
            entry.events.lost();
        }
    }

    private static void safeDisconnect(Control control) {
        try {
            control.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    public boolean owns(String owner, long generation) {
        Entry entry = current;
        // A null `owner` argument gives false, because `equals` is called on the stored owner.
        return entry != null && entry.owner.equals(owner) && current.generation == generation;
    }

    public boolean registered(String owner, long generation) {
        return owns(owner, generation) && current.control != null;
    }

    public void activate(String owner, long generation) {
        // Skipped while a request is pending or already succeeded; the flag is set before the call
        // so a re-entrant `activate` cannot send a second request.
        if (!registered(owner, generation) || current.active || current.activeRequested) return;
        Entry entry = current;
        entry.activeRequested = true;
        try {
            entry.control.activate(success -> {
                if (current != entry) return;
                entry.activeRequested = false;
                if (success) entry.active = true;
                else fail(entry);
            });
        } catch (RuntimeException exception) {
            fail(entry);
        }
    }

    public boolean speaker(String owner, long generation, boolean enabled) {
        if (!registered(owner, generation)) return false;
        Entry entry = current;
        try {
            entry.control.speaker(enabled, success -> {
                if (!success && current == entry) entry.events.routeFailed();
            });
        } catch (RuntimeException exception) {
            if (current == entry) entry.events.routeFailed();
        }
        // True means the request was sent, not that it worked; a failure arrives later as
        // `routeFailed` and the session stays open.
        return true;
    }

    public boolean mute(String owner, long generation, boolean muted) {
        if (!registered(owner, generation)) return false;
        Entry entry = current;
        try {
            entry.control.mute(muted, success -> {
                if (!success && current == entry) entry.events.routeFailed();
            });
        } catch (RuntimeException exception) {
            if (current == entry) entry.events.routeFailed();
        }
        return true;
    }

    public void close(String owner, long generation) {
        if (!owns(owner, generation)) return;
        Entry entry = current;
        current = null;
        try {
            signalReady(entry, false);
        } finally {
            if (entry.control != null) safeDisconnect(entry.control);
        }
    }
}
