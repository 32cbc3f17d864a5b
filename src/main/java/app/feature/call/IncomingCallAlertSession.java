/*
 * Keeps at most one incoming call alert shown at a time, and issues a lease for it, so that a late
 * expiry only cancels the alert it was issued for. Offering a different call cancels the current
 * alert first. Cancelled ids are remembered up to 128, oldest evicted first, until clear forgets
 * them. Every public method is synchronized on the session.
 */
package app.feature.call;

import java.util.LinkedHashSet;

/**
 * Owns the incoming call alert until the call is dismissed.
 * Dismissed call ids are remembered so the alert is not shown again.
 */
public final class IncomingCallAlertSession {
    public interface Driver {
        void show(long callId);
        void cancel(long callId);
    }

    public static final class Lease {
        public final long callId;
        public final long generation;
        private Lease(long callId, long generation) {
            this.callId = callId;
            this.generation = generation;
        }
    }

    private static final class Entry {
        final Lease lease;
        final Driver driver;
        Entry(Lease lease, Driver driver) {
            this.lease = lease;
            this.driver = driver;
        }
    }

    private Entry current;
    private long generation;
    private final LinkedHashSet<Long> dismissed = new LinkedHashSet<>();

    public synchronized Lease offer(long callId, Driver driver) {
        // Non-positive ids, a null driver and dismissed ids are rejected. Offering the id already
        // shown returns null without showing it again.
        if (callId <= 0 || driver == null || dismissed.contains(callId)) return null;
        if (current != null && current.lease.callId == callId) return null;
        // The replaced call goes through cancel, so it is also recorded as dismissed and cannot be
        // offered again.
        if (current != null) cancel(current.lease.callId);
        Entry entry = new Entry(new Lease(callId, ++generation), driver);
        current = entry;
        try {
            driver.show(callId);
            // show runs under the lock, and a reentrant cancel from it can replace current; in
            // that case the caller gets no lease.
            return current == entry ? entry.lease : null;
        } catch (RuntimeException error) {
            // A failed show is cancelled unless it was already replaced; its id is not recorded as
            // dismissed, so it can be offered again.
            if (current == entry) {
                current = null;
                safeCancel(entry);
            }
            return null;
        }
    }

    public synchronized void cancel(long callId) {
        if (callId <= 0) return;
        // Recorded even when the id is not shown, so an id cancelled before it is offered stays
        // blocked.
        rememberDismissed(callId);
        if (current == null || current.lease.callId != callId) return;
        Entry target = current;
        current = null;
        safeCancel(target);
    }

    public synchronized void expire(Lease lease) {
        // The generation separates two offers of the same id, for example one whose show failed
        // and a later retry, so an old lease cannot cancel the newer alert.
        if (lease == null || current == null
                || current.lease.callId != lease.callId
                || current.lease.generation != lease.generation) return;
        cancel(lease.callId);
    }

    public synchronized void clear() {
        Entry target = current;
        current = null;
        // clear also forgets dismissed ids, so any earlier call can be offered again.
        dismissed.clear();
        if (target != null) safeCancel(target);
    }

    public synchronized boolean isDismissed(long callId) {
        return dismissed.contains(callId);
    }

    private void rememberDismissed(long callId) {
        // Insertion order makes the first element the oldest; adding an id that is already present
        // does not move it.
        dismissed.add(callId);
        while (dismissed.size() > 128) dismissed.remove(dismissed.iterator().next());
    }

    private static void safeCancel(Entry entry) {
        try {
            entry.driver.cancel(entry.lease.callId);
        } catch (RuntimeException ignored) {}
    }
}
