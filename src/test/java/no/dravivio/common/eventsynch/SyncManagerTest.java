/*
 * Checks SyncManager, which delivers events to a listener in sequence order. It refetches missing
 * numbers from a source and polls the source's last number on a timer. The Source stub records
 * each fetch and can be made to fail, and the listener appends delivered numbers to a list. start
 * builds a manager and waits until its state machine awaits a poll. Tests then send events as a
 * trap would and compare what was delivered and fetched.
 */
package no.dravivio.common.eventsynch;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import no.dravivio.common.as.ApplicationRunner;

public class SyncManagerTest {

    static class Event implements Syncable {
        final long seq;

        Event(long seq) {
            this.seq = seq;
        }

        public long getSequenceNumber() {
            return seq;
        }
    }

    /** Records what is fetched; get fails with the exception set in failure. */
    static class Source implements SyncSource, GetManySyncSource {
        /**
         * These fields are volatile because the manager's timer thread reads them while the test
         * thread changes them. lastCalls tells a test that a poll has happened.
         */
        volatile long last;
        volatile Exception failure;
        volatile int lastCalls;
        final List<String> fetches = Collections.synchronizedList(new ArrayList<String>());

        Source(long last) {
            this.last = last;
        }

        public long getLast() {
            lastCalls++;
            return last;
        }

        public Syncable get(long seqNo) throws SyncException {
            fetches.add("get " + seqNo);
            // A SyncException is thrown as the checked failure; any other failure is cast to
            // RuntimeException and thrown unchecked.
            if (failure instanceof SyncException) throw (SyncException) failure;
            if (failure != null) throw (RuntimeException) failure;
            return new Event(seqNo);
        }

        /**
         * Records only the size of the set, and builds one event per requested number in the set's
         * iteration order.
         */
        public List<Syncable> getMany(Set<SeqNo> seqNos) {
            fetches.add("getMany " + seqNos.size());
            List<Syncable> events = new ArrayList<Syncable>();
            for (SeqNo seqNo : seqNos) {
                events.add(new Event(seqNo.seqNo()));
            }
            return events;
        }
    }

    /**
     * Synchronized, because deliveries also come from the timer thread.
     */
    final List<Long> delivered = Collections.synchronizedList(new ArrayList<Long>());
    final SyncListener listener = new SyncListener() {
        public void handleEvents(List<Syncable> events, String name) {
            for (Syncable event : events) {
                delivered.add(event.getSequenceNumber());
            }
        }

        public void lostEvents(String listener) {
        }
    };
    Source source;
    SyncManager manager;

    @BeforeClass
    public static void pollEverySecond() {
        // The one-second poll interval holds for the whole class. maxMissingTraps is removed after
        // each test, since only one test sets it.
        ApplicationRunner.getCurrentProfile().getProperties().setProperty("Eventsynch.SyncManager.interval", "1");
    }

    @After
    public void shutdown() {
        manager.shutdown();
        ApplicationRunner.getCurrentProfile().getProperties().remove("SyncManager.maxMissingTraps");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Re-checks every 20 ms and fails once 15 s have passed.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    void start() throws InterruptedException {
        start(10);
    }

    /** Starts a manager on a source with this last number and waits until it is idle. */
    void start(long last) throws InterruptedException {
        // Waiting for AWAITING_POLL lets the initial read of the source's last number finish
        // before any event is sent.
        source = new Source(last);
        manager = new SyncManager(listener, source, "test");
        awaitIdle();
    }

    void awaitIdle() throws InterruptedException {
        await(() -> manager.fsm.ws == WaitingStates.AWAITING_POLL);
    }

    void send(long... seqs) {
        List<Syncable> events = new ArrayList<Syncable>();
        for (long seq : seqs) {
            events.add(new Event(seq));
        }
        manager.handleEvents(events, "trap");
    }

    static List<Long> seqs(long from, long to) {
        List<Long> seqs = new ArrayList<Long>();
        for (long i = from; i <= to; i++) {
            seqs.add(i);
        }
        return seqs;
    }

    @Test
    public void deliversInOrderRefetchingAGap() throws Exception {
        start();
        // The source's last number is 10, so 11 and 12 are delivered directly. The gap at 13 is
        // fetched with get before 14 is delivered.
        send(11, 12, 14);
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L), delivered);
        assertEquals(Arrays.asList("get 13"), source.fetches);
    }

    @Test
    public void refetchesWithGetManyAtMostFiftyAtATime() throws Exception {
        start();
        // With a GetManySyncSource set, a single missing number still goes through get. The 66
        // numbers from 14 to 79 come in a getMany of 50, then one of 16.
        manager.setGetManySyncSource(source);
        send(11, 13);
        send(80);
        // one missing number is fetched alone, 14..79 in two parts
        assertEquals(Arrays.asList("get 12", "getMany 50", "getMany 16"), source.fetches);
        assertEquals(seqs(11, 80), delivered);
    }

    @Test
    public void dropsAGapOfMaxGapOrMore() throws Exception {
        // With a limit of 5, the three missing numbers 12 to 14 are refetched. The six missing
        // numbers 16 to 21 are dropped without any fetch.
        ApplicationRunner.getCurrentProfile().getProperties().setProperty("SyncManager.maxMissingTraps", "5");
        start();
        send(11, 15); // 12..14 is refetched
        send(22); // 16..21 is dropped
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L, 15L, 22L), delivered);
        assertEquals(Arrays.asList("get 12", "get 13", "get 14"), source.fetches);
    }

    @Test
    public void resetsOnAnEventFarBehindAndDropsOneSlightlyBehind() throws Exception {
        // The last number is 99, so 100 is delivered. 40 is 60 behind, more than 50, so the
        // manager starts over and delivers it. 30 is then 10 behind and dropped, and 41 follows.
        start(99);
        send(100);
        send(40); // more than 50 behind: starts over from 40
        send(30, 41);
        assertEquals(Arrays.asList(100L, 40L, 41L), delivered);
        assertTrue(source.fetches.isEmpty());
    }

    @Test
    public void pollsOnTheTimerAndWaitsWhileTheConnectionIsLost() throws Exception {
        start();
        // Raising the last number makes the next timer poll deliver 11 and 12.
        source.last = 12;
        await(() -> delivered.size() == 2);
        assertEquals(Arrays.asList(11L, 12L), delivered);

        // While the connection is lost, the machine waits in AWAITING_CONNECTION. Restoring the
        // connection makes exactly one getLast call at once and delivers 13 before
        // setConnectionLost returns.
        manager.setConnectionLost(true, false);
        await(() -> manager.fsm.ws == WaitingStates.AWAITING_CONNECTION);
        int calls = source.lastCalls;
        source.last = 13;
        manager.setConnectionLost(false, false);
        assertEquals(calls + 1, source.lastCalls);
        assertEquals(Arrays.asList(11L, 12L, 13L), delivered);
    }

    @Test
    public void timerChecksTheWaitUnderTheManagersLock() throws Exception {
        start();
        // The timeout task runs in a thread of its own while the test holds the manager's monitor.
        // It blocks, and the state stays AWAITING_POLL, so the task reads and changes the wait
        // only under that lock.
        Thread timer = new Thread(manager.timeOutTask);
        synchronized (manager) {
            timer.start();
            await(() -> timer.getState() == Thread.State.BLOCKED);
            assertEquals(WaitingStates.AWAITING_POLL, manager.fsm.ws);
        }
        timer.join();
    }

    @Test
    public void reinitRestartsFromTheSourceAndPollsOn() throws Exception {
        start();
        send(11, 12);
        // The test waits for a second poll, so the timer is running before reinit. reinit reads 30
        // and goes idle, 31 is delivered directly, and a later poll at 33 fetches 32 and 33.
        await(() -> source.lastCalls > 1); // polled: the timer has taken up its task
        source.last = 30;
        int calls = source.lastCalls;
        manager.reinit();
        await(() -> source.lastCalls > calls && manager.fsm.ws == WaitingStates.AWAITING_POLL);
        send(31);
        source.last = 33;
        await(() -> delivered.size() == 5);
        assertEquals(Arrays.asList(11L, 12L, 31L, 32L, 33L), delivered);
    }

    @Test
    public void failingSourceIsLoggedAndSkipped() throws Exception {
        start();
        // Fetching 12 fails, so 12 is skipped and 13 delivered. Sending 15 then tries 14, which
        // fails as well, and 15 is still delivered.
        source.failure = new SyncException("unreachable", null);
        send(11, 13, 15);
        // 12 could not be fetched: goes on from 13, then refetches 14 and fails again
        assertEquals(Arrays.asList(11L, 13L, 15L), delivered);
        assertEquals(Arrays.asList("get 12", "get 14"), source.fetches);
    }

    @Test
    public void unexpectedErrorReinitializesTheStateMachine() throws Exception {
        start();
        // The runtime failure while refetching 12 reinitializes the manager from the source's last
        // number, 13, so 13 counts as seen. Later, 15 brings a fetch of 14.
        source.failure = new IllegalStateException("broken");
        source.last = 13;
        send(11, 13);
        source.failure = null;
        send(15); // restarted from 13
        assertEquals(Arrays.asList(11L, 14L, 15L), delivered);
    }

    @Test
    public void shutdownEndsTheManagerEvenWithAReinitPending() throws Exception {
        start();
        await(() -> source.lastCalls > 1); // polled: the timer has taken up its task
        // The reinit is still pending at shutdown, yet no poll follows for 2.5 s. A later event is
        // not delivered, and the state machine reports state 7.
        manager.reinit();
        manager.shutdown();
        int calls = source.lastCalls;
        source.last = 15;
        Thread.sleep(2500);
        assertEquals("no more polls", calls, source.lastCalls);
        send(11);
        assertEquals(7, manager.fsm.getCurrentState());
        assertTrue(delivered.isEmpty());
    }
}
