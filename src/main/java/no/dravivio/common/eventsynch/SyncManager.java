/*
 * Keeps sequence-numbered Syncable events in order before passing them to a downstream
 * SyncListener, and drives the work with an event-driven state machine. Events arrive through
 * handleEvents into a sorted inbuffer keyed by SeqNo. run() takes the event the FSM holds, fires
 * the matching transition, then runs the do* action for the new state; each action posts the next
 * event, and the loop repeats until a waiting state or S_END. In-sequence events are delivered in
 * batches, and gaps are either refetched from the SyncSource (one number at a time or through a
 * GetManySyncSource) or skipped when they are wider than maxGap. A shared distributor task fires
 * C_TIMEOUT to poll the source's last number, while handleEvents and setConnectionLost wake a
 * waiting machine by setting an event and calling run() on their own thread under the manager's
 * lock.
 */
package no.dravivio.common.eventsynch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.thread.AxxThread;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.DistributorThreadConfig;
import no.dravivio.common.thread.DistributorThreadContainer;

/**
 * run, handleEvents, setConnectionLost, reinit and shutdown all synchronize on the instance, so
 * only one thread drives the state machine at a time.
 */
public class SyncManager implements Runnable, SyncListener {
    /**
     * Key of the distributor task type shared by all instances; only the first constructor call
     * registers its config, and later instances just add their own TimeOutTask under it.
     */
    private static final String TASK_NAME = "Eventsynch.SyncManager";
    /**
     * Defaults handed to DistributorThreadConfig, which can override them from the current
     * profile's properties.
     */
    private static final long DEFAULT_POLLING_INTERVAL = 60L;
    private static final long DEFAULT_MIN_DELAY = 15L;
    private static final int DEFAULT_NO_THREADS = 1;

    /**
     * Used when the profile lacks SyncManager.maxMissingTraps; the value goes through
     * Long.parseLong, so a non-numeric property makes the constructor throw NumberFormatException.
     */
    private static final String DEFAULT_MAX_GAP = "500";
    private static final String PROP_MAXMISSINGTRAPS = "SyncManager.maxMissingTraps";
    /**
     * Widest gap, counted in sequence numbers, that is queued for refetch; gaps of maxGap or more
     * are logged and skipped instead.
     */
    private long maxGap;
    private static Logger log = Logger.getLogger();
    /**
     * List with status as string for logging purposes in state transition.
     */
    private String stateSummary = "";
    /**
     * Caps both the events delivered in one doProcessingTraps pass and the numbers listed by one
     * processingTraps_irregularity refetch.
     */
    private static int MAX_EVENTS_PER_ITERATION = 50;
    private SyncListener listener = null;
    private SyncSource syncSource = null;
    private GetManySyncSource getManySyncSource = null;
    private AxxThread workerThread = null;
    /**
     * Cleared by stop(); the do* actions turn a false value into C_SHUTDOWN, or into
     * C_SEQUENCE_RESET when reinit is set, and doInitializing sets it back to true.
     */
    private boolean running = true;
    /**
     * Guards reinit() against repeat calls and makes doProcessingTraps report C_SEQUENCE_RESET
     * instead of C_SHUTDOWN; doInitializing and shutdown clear it.
     */
    private boolean reinit = false;
    private long pollInterval = 20000L;
    private String name;
    /**
     * Set by setConnectionLost; doPolling checks it before anything else and turns it into
     * C_CONNECTION_LOST.
     */
    private boolean isSourceUnavailable = false;

    /**
     * Marks an unknown position: with lastSeqSent at this value, processing starts from the lowest
     * buffered key and polling adopts the source's number.
     */
    private long UNDEFINED_SEQ = -1L;
    /**
     * Upper end of a refetch range when no later event is buffered; changed through
     * setMaxLegalSequenceNumber.
     */
    private long MAX_LEGAL_SEQ = Integer.MAX_VALUE;

    /**
     * Last number delivered or skipped past; each incoming number is built through it with
     * createSeqNo and judged by its valid(), and its nextExpectedSeq() picks the next event to
     * deliver.
     */
    private SeqNo lastSeqSent = SeqNo.createSeqNo();

    /**
     * Buffered events in SeqNo order; compound steps also lock it explicitly, because the
     * synchronized wrapper guards only single calls.
     */
    private SortedMap<SeqNo, Syncable> inbuffer = Collections.synchronizedSortedMap(new TreeMap<SeqNo, Syncable>());
    /**
     * Numbers to refetch, filled by doPolling and processingTraps_irregularity and drained by
     * doCollectingTraps; the TreeSet keeps them in SeqNo order.
     */
    private Set<SeqNo> missingItems = new TreeSet<SeqNo>();

    /**
     * Holds the current state, the pending event, a per-state error flag and the waiting state ws
     * that ends run()'s loop.
     */
    FSM fsm = new FSM();
    TimeOutTask timeOutTask = new TimeOutTask();
    AxxThreadPool threadPool = null;
    DistributorThreadContainer distributorThreadContainer = DistributorThreadContainer.getInstance();

    /**
     * Like the C_ codes below, these are read by reflection in the constructor to give readable
     * names in logs.
     */
    private static final int S_START = 0;
    private static final int S_END = 7;

    /**
     * Creates a SyncManager using system default ThreadGroup
     */
    public SyncManager(SyncListener listener, SyncSource syncSource, String name) {
        // A null group makes the other constructor create the thread without an explicit
        // ThreadGroup.
        this(listener, syncSource, name, null);
    }

    public SyncManager(SyncListener listener, SyncSource syncSource, String name, ThreadGroup g) {
        // Fills the static name maps used only in log text: each field named S_ or C_ maps its
        // value to its name. The maps are shared, so every instance rewrites the same entries, and
        // a reflection failure just leaves them partial.
        Field[] fields = SyncManager.class.getDeclaredFields();
        try {
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                if (f.getName().startsWith("S_")) {
                    states.put(f.get(null), f.getName());
                } else if (f.getName().startsWith("C_")) {
                    conditions.put(f.get(null), f.getName());
                }
            }
        } catch (Exception e) {
            // Ignored
        }
        this.listener = listener;
        this.name = name;
        this.syncSource = syncSource;
        if (g != null) {
            workerThread = new AxxThread(g, this, "Sync_" + name);
        } else {
            workerThread = new AxxThread(this, "Sync_" + name);
        }
        // A non-daemon thread keeps the JVM alive while this first pass of the machine is still
        // running.
        workerThread.setDaemon(false);
        // The thread gets this as its Runnable; run() returns once the machine reaches a waiting
        // state, so later passes run on whichever thread wakes it.
        workerThread.start();
        // Checking and adding under the container's lock stops two constructors from both
        // registering the task type.
        synchronized (distributorThreadContainer) {
            if (!distributorThreadContainer.distributorTypeExists(TASK_NAME)) {
                DistributorThreadConfig config = new DistributorThreadConfig(TASK_NAME, DEFAULT_POLLING_INTERVAL, DEFAULT_MIN_DELAY, DEFAULT_NO_THREADS);
                //read properties
                Properties props = ApplicationRunner.getCurrentProfile().getProperties();
                config.readProperties(props);
                distributorThreadContainer.addDistributorType(config);
            }
        }
        maxGap = Long.parseLong(ApplicationRunner.getCurrentProfile().getProperty(PROP_MAXMISSINGTRAPS, DEFAULT_MAX_GAP));
        // Each instance adds its own TimeOutTask under the shared type; shutdown removes it again.
        distributorThreadContainer.addTask(TASK_NAME, timeOutTask);
    }

    /**
     * state mirrors the FSM's current state after each step, and oldState keeps the one before it
     * for the error-flag check and the transition log.
     */
    private int state = S_START;
    private int oldState = S_START;
    /**
     * Event codes posted with fsm.setEvent and dispatched in run(); their names reach logs through
     * the conditions map.
     */
    private static final int C_STARTUP = 0;
    private static final int C_SUCCESS = 1;
    private static final int C_SEQUENCE_RESET = 2;
    private static final int C_SHUTDOWN = 3;
    private static final int C_TRAP_UNAVAILABLE = 4;
    private static final int C_TRAPS_IN_SEQUENCE = 5;
    private static final int C_TRAPS_MISSING = 6;
    private static final int C_NO_TRAPS = 7;
    private static final int C_TRAPS_RECEIVED = 8;
    private static final int C_TIMEOUT = 9;
    private static final int C_POLL_ERROR = 10;
    private static final int C_CONNECTION_LOST = 11;
    private static final int C_CONNECTION_OK = 12;
    /**
     * Returned by processingTraps_irregularity when no branch matched; run() has no case for it,
     * so it ends in stateError.
     */
    private static final int C_UNDEFINED = 999;


    /**
     * Last event taken from the FSM, kept so loggStateTransition can name it.
     */
    private int event = C_STARTUP;

    public String getName() {
        return name;
    }

    /**
     * Method to be executed by special thread created by workerThread.
     * The method implements code which should handle all different states
     * of this application.
     */
    public synchronized void run() {
        // Stops when an action parks the machine in AWAITING_POLL or AWAITING_CONNECTION, or when
        // the FSM reaches S_END.
        while (!waitingState() && state != S_END) {
            try {
                // Each action posts the next event through fsm.setEvent, so this read picks up
                // what the previous iteration decided.
                event = fsm.getEvent();
                switch (event) {
                    case C_STARTUP:                         //0
                        // Every case fires its FSM transition and then checks the error flag of
                        // the state it came from: if set, the flag is cleared and stateError
                        // restarts the machine; otherwise the action for the new state runs.
                        fsm.startUp();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doInitializing();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_SUCCESS:                         //1
                        fsm.success();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doProcessingTraps();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_SEQUENCE_RESET:                  //2
                        fsm.reinit();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doInitializing();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_SHUTDOWN:                        //3
                        // Even on C_SHUTDOWN the processing action runs; with running false it
                        // only posts C_SHUTDOWN or C_SEQUENCE_RESET, and the loop ends once state
                        // reaches S_END.
                        fsm.shutdown();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doProcessingTraps();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_TRAP_UNAVAILABLE:                //4
                        fsm.trapsUnavailable();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doProcessingTraps();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_TRAPS_IN_SEQUENCE:               //5
                        fsm.trapsInSequence();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doProcessingTraps();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_TRAPS_MISSING:                   //6
                        // A gap found by polling or processing leads to doCollectingTraps, which
                        // refetches the numbers queued in missingItems.
                        fsm.trapsMissing();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doCollectingTraps();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_NO_TRAPS:                        //7
                        // Nothing buffered: doAwaitingPoll parks the machine, ending this loop
                        // until a timeout or new events arrive.
                        fsm.noTraps();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doAwaitingPoll();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_TRAPS_RECEIVED:                  //8
                        fsm.trapsReceived();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doProcessingTraps();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_TIMEOUT:                         //9
                        // Posted by TimeOutTask; the machine asks the source for its last number.
                        fsm.timeOut();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doPolling();
                        }
                        state = fsm.getCurrentState();
                        break;
                    case C_POLL_ERROR:                      //10
                        // After a poll error buffered events are still processed, and with running
                        // false this is the path to shutdown or reset.
                        fsm.pollError();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doProcessingTraps();
                        }
                        state = fsm.getCurrentState();
                        break;

                    case C_CONNECTION_LOST:                 //11
                        // doAwaitingConnection parks the machine until setConnectionLost wakes it.
                        fsm.connectionLost();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doAwaitingConnection();
                        }
                        state = fsm.getCurrentState();
                        break;

                    case C_CONNECTION_OK:
                        // A restored connection polls at once to learn what was missed.
                        fsm.connectionOK();
                        oldState = state;
                        if (fsm.states[oldState].stateError) {
                            unsetStateErrorFlag(oldState);
                            stateError(fsm.getCurrentState(), fsm.getEvent());
                        } else {
                            doPolling();
                        }
                        state = fsm.getCurrentState();
                        break;

                    default:
                        // Any unknown code, such as C_UNDEFINED, restarts the machine through
                        // stateError.
                        stateError(fsm.getCurrentState(), fsm.getEvent());
                }
            } catch (RuntimeException re) {
                // A RuntimeException from any action is logged and turned into reinit(), which
                // clears running so the next processing step reports C_SEQUENCE_RESET; the loop
                // carries on with whatever event is pending.
                log.fatal("Unexpected termination of " + workerThread.getName() + " Current state summary " + stateSummary, re);
                reinit();
            }

            loggStateTransition(oldState, state);
        }
    }

    private boolean waitingState() {
        boolean isWaitingState = false;
        // Only AWAITING_POLL and AWAITING_CONNECTION count as waiting; an unexpected value is
        // logged and treated as not waiting.
        switch (fsm.ws) {
            case AWAITING_POLL: {
                isWaitingState = true;
                break;
            }
            case AWAITING_CONNECTION: {
                isWaitingState = true;
                break;
            }

            case NOT_WAITING: {
                isWaitingState = false;
                break;
            }
            default: {
                log.info("Invalid waiting state");
                break;
            }
        }

        return isWaitingState;
    }


    /**
     * Clears the error flag of the given state.
     */
    public synchronized void unsetStateErrorFlag(int erroredState) {
        fsm.states[erroredState].stateError = false;
    }

    /**
     * Logging state transition in case of debug mode.
     *
     * @param oldState old(former) state to be used as 'transition from state'.
     * @param state    current state to be used as 'transition to state'.
     */
    private void loggStateTransition(int oldState, int state) {
        // Does nothing without debug logging; it also empties stateSummary, so summaries build up
        // only between logged transitions.
        if (log.isDebugEnabled()) {
            String fromStateName = fsm.getStateName(oldState);
            // Prints null when the reflection fill did not record this code.
            Object condStr = conditions.get(new Integer(event));
            String toStateName = fsm.getStateName(state);
            log.debug(workerThread.getName() + ": " + fromStateName + " -> " + toStateName + " (" + condStr + ") - " + stateSummary);
            stateSummary = "";
        }
    }

    /*********************************************************************************************************
     * Implementation of method to be run depending on current state.
     * *******************************************************************************************************/

    private void doInitializing() {
        // Undoes the running = false set by reinit().
        running = true;
        // Starts from an undefined position; a getLast result of -2 keeps it undefined, so the
        // first buffered event or the next poll sets it.
        lastSeqSent = SeqNo.createSeqNo();
        try {
            long lastSeqGet = syncSource.getLast();
            if (lastSeqGet != -2L) {
                lastSeqSent = lastSeqSent.createSeqNo(lastSeqGet);
            }
        } catch (SyncException ex) {
            // A CommunicationException cause, as when the source is unreachable, is logged only at
            // debug level.
            Throwable cause = ex.getCause();
            if (!(cause instanceof CommunicationException)) {
                log.error("initializing. Unable to get last seq number! Using UNDEFINED_SEQ");
            } else if (log.isDebugEnabled()) {
                log.debug("initializing. Unable to get last seq number! Using UNDEFINED_SEQ");
            }
        }
        // Events and gaps from before the restart are dropped, so delivery resumes from the new
        // position.
        synchronized (inbuffer) {
            inbuffer.clear();
            missingItems.clear();
        }
        reinit = false;
        // C_SUCCESS makes run() go on to doProcessingTraps.
        fsm.setEvent(C_SUCCESS);
    }

    /**
     * Processes the traps that are in sequence. Events that should be sent to the
     * target system are added to a list, and the processed traps are removed
     * from inbuffer. The last sequence number sent is updated when this method is called.
     * If an unexpected condition is found, the condition is passed to the state machine
     * to determine what to do next.
     */
    private void doProcessingTraps() {
        int cond;
        if (running) {

            if (log.isDebugEnabled()) stateSummary = "";
            List<Syncable> output = new ArrayList<Syncable>();
            // Finding and removing in-sequence events happens under the buffer lock; the collected
            // output is delivered only after the block.
            synchronized (inbuffer) {
                if (inbuffer.isEmpty()) {
                    cond = C_NO_TRAPS;
                } else {
                    //Try to integrate traps in sequence.
                    int inSequence = processingTraps_inSequence(output);
                    //Process the traps which is in right sequence to target system.
                    if (inSequence == 0) {
                        //Unexpected condition can be found. Check result to know
                        //what condition did interrupt.
                        cond = processingTraps_irregularity();
                    } else {
                        // A nonzero count posts C_TRAPS_IN_SEQUENCE so another pass picks up the
                        // rest, giving batches of at most MAX_EVENTS_PER_ITERATION.
                        cond = C_TRAPS_IN_SEQUENCE;
                    }
                }
            }

            // lastSeqSent has already moved past these events, so a failing listener does not
            // cause them to be delivered again.
            if (!output.isEmpty()) {
                processingTraps_output(output);
            }
        } else {
            // With running cleared, a pending reinit restarts through doInitializing; otherwise
            // the machine shuts down.
            if (reinit) {
                cond = C_SEQUENCE_RESET;
            } else {
                cond = C_SHUTDOWN;
            }
        }
        fsm.setEvent(cond);
    }


    /**
     * Refetches the numbers in missingItems, merges whatever comes back into inbuffer and posts
     * C_SUCCESS so processing resumes; C_SHUTDOWN is posted only if running drops during
     * one-by-one fetching.
     */
    private void doCollectingTraps() {
        int cond = C_SUCCESS;
        boolean failed = false;
        if (log.isDebugEnabled()) stateSummary = "Refetching";
        // no missing items have been found, nothing to do
        if (missingItems.isEmpty()) {
            log.warn("Entered state collecting traps, but did not detect any missing entries");
            if (log.isDebugEnabled()) stateSummary = "No traps identified for refetch";
        } else {
            // holds fetched events to reinject them in the inbuffer.
            Map<SeqNo, Syncable> fetchedEvents = new LinkedHashMap<SeqNo, Syncable>();
            // A single missing number, or no batch source, means one syncSource.get per number in
            // SeqNo order; otherwise one getMany call covers the whole set.
            if (missingItems.size() <= 1 || getManySyncSource == null) {
                Iterator<SeqNo> seqs = missingItems.iterator();
                while (seqs.hasNext() && !failed) {
                    SeqNo seq = seqs.next();
                    // Breaking here, before the remove below, leaves this and later numbers in
                    // missingItems.
                    if (!running) {
                        cond = C_SHUTDOWN;
                        break;
                    }
                    try {
                        Syncable item = syncSource.get(seq.seqNo());
                        fetchedEvents.put(seq, item);
                        if (log.isDebugEnabled()) stateSummary += " " + seq;
                    } catch (SyncException e) {
                        String msg = "Failed refetching event " + seq;
                        log.warn(msg, e);
                        // The loop stops after this number is removed; the numbers still left are
                        // cleared by the reset after the loop.
                        failed = true;
                        if (log.isDebugEnabled()) stateSummary += " - " + msg;
                    }
                    // Each attempted number leaves the set whether or not its fetch worked, so
                    // this loop does not retry it.
                    seqs.remove();
                }
            } else {
                try {
                    // Results are keyed by their own sequence numbers, so only the items getMany
                    // actually returns get buffered, in whatever order it returns them.
                    List<Syncable> items = getManySyncSource.getMany(missingItems);
                    missingItems.clear();
                    for (Syncable item : items) {
                        fetchedEvents.put(lastSeqSent.createSeqNo(item.getSequenceNumber()), item);

                    }
                } catch (SyncException e) {
                    // missingItems has not been cleared when getMany throws, so this counts the
                    // numbers requested.
                    String msg = "Failed refetching events: " + missingItems.size();
                    log.warn(msg, e);
                    failed = true;
                    if (log.isDebugEnabled()) stateSummary += " - " + msg;
                }
            }
            // A refetched item whose number is already buffered replaces the buffered one.
            synchronized (inbuffer) {
                inbuffer.putAll(fetchedEvents);
            }
        }
        // After any failure the gap is abandoned: missingItems is emptied and lastSeqSent made
        // undefined, so the next pass resumes from the lowest buffered key rather than waiting for
        // the lost numbers.
        if (failed) {
            // resetting
            missingItems.clear();
            lastSeqSent = SeqNo.createSeqNo();
        }
        fsm.setEvent(cond);
    }


    /**
     * Setting AWAITING_POLL ends run()'s loop; TimeOutTask wakes it with C_TIMEOUT, or
     * handleEvents with C_TRAPS_RECEIVED.
     */
    private void doAwaitingPoll() {
        if (!running) {
            fsm.setEvent(C_SHUTDOWN);
        } else {
            synchronized (fsm.ws) {
                fsm.ws = WaitingStates.AWAITING_POLL;
            }
        }
    }

    /**
     * Compares the source's last number with lastSeqSent: equal, or a first known position, gives
     * C_SUCCESS; a forward gap under maxGap queues a refetch; a wider gap is skipped; an undefined
     * or lower number gives C_POLL_ERROR.
     */
    private void doPolling() {
        int cond;
        if (isSourceUnavailable) {
            cond = C_CONNECTION_LOST;
        } else if (!running) {
            if (log.isDebugEnabled()) stateSummary = "Shutdown";
            // C_POLL_ERROR leads to doProcessingTraps, which with running false posts C_SHUTDOWN
            // or C_SEQUENCE_RESET.
            cond = C_POLL_ERROR;
        } else {
            try {
                long lastSeqGet = syncSource.getLast();
                // -2 from getLast is treated as no news, so the comparison below finds the numbers
                // equal.
                if (lastSeqGet == -2L) {
                    // trying to keep going
                    lastSeqGet = lastSeqSent.seqNo();
                }

                SeqNo lastSeqNo = lastSeqSent.createSeqNo(lastSeqGet);
                if (lastSeqNo.seqNo() == UNDEFINED_SEQ) {
                    cond = C_POLL_ERROR;
                } else {
                    if (lastSeqNo.equals(lastSeqSent)) {
                        cond = C_SUCCESS;
                    } else if (lastSeqNo.compareTo(lastSeqSent) > 0 && lastSeqSent.seqNo() == UNDEFINED_SEQ) {
                        lastSeqSent = lastSeqNo;
                        cond = C_SUCCESS;
                    } else if (lastSeqNo.compareTo(lastSeqSent) > 0) {
                        // With lastSeqSent 100, the source at 105 and 101 as the next expected
                        // number, the gap 105 - 101 = 4 is under the default maxGap of 500, so
                        // SeqNo.getMissing's list between 101 and 105 is queued.
                        SeqNo expectedSeq = lastSeqSent.nextExpectedSeq();
                        List<SeqNo> missed = SeqNo.getMissing(expectedSeq, lastSeqNo);
                        if (lastSeqNo.seqNo() - expectedSeq.seqNo() < maxGap) {
                            missingItems.addAll(missed);
                            if (log.isDebugEnabled())
                                log.debug("Polling: adding " + missed.size() + " items to missing. We are missing from " + expectedSeq + " to " + lastSeqNo);
                            cond = C_TRAPS_MISSING;
                        } else {
                            // lastSeqSent is not moved here; when later events are buffered,
                            // processingTraps_irregularity decides whether to skip the gap.
                            log.warn("Polling dropped traps between " + expectedSeq + " and " + lastSeqNo);
                            cond = C_SUCCESS;
                        }
                        if (log.isDebugEnabled())
                            stateSummary = "Polled " + lastSeqNo + ", last sent is " + lastSeqSent;
                    } else {
                        cond = C_POLL_ERROR;
                    }
                }
            } catch (SyncException e) {
                // Rechecks the connection flag so a failing call on a lost connection parks the
                // machine instead of reporting a poll error.
                if (isSourceUnavailable) {
                    cond = C_CONNECTION_LOST;
                } else {
                    cond = C_POLL_ERROR;
                }
            }
        }
        fsm.setEvent(cond);
    }

    /**
     * AWAITING_CONNECTION ends run()'s loop until setConnectionLost wakes it; TimeOutTask ignores
     * this state.
     */
    private void doAwaitingConnection() {
        if (!running) {
            fsm.setEvent(C_SHUTDOWN);
        } else {
            synchronized (fsm.ws) {
                fsm.ws = WaitingStates.AWAITING_CONNECTION;
            }
        }
    }

    /**********************************************************************************
     * Implementation of method to be run depending on current state done
     * ********************************************************************************/

    private static Map<Object, String> states = new HashMap<Object, String>();
    /**
     * Value-to-name maps for the S_ and C_ constants, filled in the constructor and read only to
     * build log text.
     */
    private static Map<Object, String> conditions = new HashMap<Object, String>();

    /**
     * @param currentState   The state where error has occurred.
     * @param cond           The condition which has occurred and cause state error.
     */
    private void stateError(int currentState, int cond) {
        // Either name can print as null when the reflection fill missed it.
        String msg = "Unhandled condition " + cond + " (" + conditions.get(new Integer(cond)) + ")" + " when in state " + currentState + " (" + states.get(new Integer(currentState)) + ")";
        log.error(msg);
        // Forcing S_START with C_STARTUP makes the next loop iteration run the startup transition,
        // which normally re-runs doInitializing and drops buffered events.
        fsm.setCurrentState(S_START);
        fsm.setEvent(C_STARTUP);

        log.error("Reinitalising");
    }

    /**
     * Buffers incoming events and, if the machine is waiting for a poll, processes them at once on
     * the calling thread.
     */
    public synchronized void handleEvents(List<Syncable> events, String name) {
        StringBuffer dbgMsg = null;
        int size = events.size();
        synchronized (inbuffer) {
            if (log.isDebugEnabled()) {
                dbgMsg = new StringBuffer();
                dbgMsg.append(workerThread.getName() + ": Received");
            }
            for (int i = 0; i < size; i++) {
                Syncable nextEvent = events.get(i);
                // Each number is wrapped relative to lastSeqSent and judged by its valid(); valid
                // ones go into the buffer, and a duplicate overwrites the buffered event.
                SeqNo seq = lastSeqSent.createSeqNo(nextEvent.getSequenceNumber());
                boolean valid = lastSeqSent.valid(seq);
                if (log.isDebugEnabled() && dbgMsg != null) {
                    dbgMsg.append(" " + seq);
                    if (inbuffer.containsKey(seq)) {
                        dbgMsg.append("(Duplicate)");
                    } else if (!valid) {
                        dbgMsg.append("(OutOfOrder)");
                    }
                }
                // Invalid numbers below 4, or more than 50 behind lastSeqSent, are taken as a
                // source restart: with lastSeqSent 200, event 120 (80 behind) clears the buffer
                // and restarts from it, while event 180 (20 behind) is dropped.
                if (valid) {
                    inbuffer.put(seq, nextEvent);
                } else if (seq.seqNo() < 4 || lastSeqSent.seqNo() - seq.seqNo() > 50) {
                    // Very low or far out of order sequence number: reset and start over from this event
                    lastSeqSent = SeqNo.createSeqNo();
                    inbuffer.clear();
                    inbuffer.put(seq, nextEvent);
                }
            }
            if (log.isDebugEnabled() && dbgMsg != null) {
                log.debug(dbgMsg.toString());
            }
            // Only a machine parked for a poll is woken here; otherwise the buffered events are
            // found on its next processing pass.
            if (fsm.ws == WaitingStates.AWAITING_POLL) {
                fsm.ws = WaitingStates.NOT_WAITING;

                if (!running) {
                    fsm.setEvent(C_SHUTDOWN);
                } else {
                    fsm.setEvent(C_TRAPS_RECEIVED);
                }
                // run() executes on the caller's thread inside both the inbuffer block and the
                // manager's lock, so the downstream listener receives these events before this
                // method returns.
                run();
            }
        }
    }


    public void lostEvents(String listener) {
        //Ignored
    }


    public synchronized void shutdown() {
        // A pending reinit() is dropped, and removing the task stops further C_TIMEOUT wake-ups
        // for this manager.
        reinit = false;
        distributorThreadContainer.removeTask(TASK_NAME, timeOutTask);
        stop();
    }

    /**
     * Stops the manager but keeps its task, so that a reinit() restarts it at the next wake-up.
     */
    private void stop() {
        // Wakes any thread waiting on inbuffer or CONN_MONITOR so it can observe running as false.
        running = false;
        synchronized (inbuffer) {
            inbuffer.notifyAll();
        }
        synchronized (CONN_MONITOR) {
            CONN_MONITOR.notifyAll();
        }
    }

    /**
     * Marks a restart that the machine carries out on its next processing step, via
     * C_SEQUENCE_RESET into doInitializing; repeat calls before that are ignored. When parked in
     * AWAITING_POLL, the next C_TIMEOUT reaches doPolling, which reports C_POLL_ERROR while
     * running is false, and doProcessingTraps then turns the flag into C_SEQUENCE_RESET.
     */
    public synchronized void reinit() {
        if (!reinit) {
            reinit = true;
            // Buffer and position are reset together under the buffer lock so handleEvents never
            // sees one without the other.
            synchronized (inbuffer) {
                inbuffer.clear();
                lastSeqSent = SeqNo.createSeqNo();
            }
            // This runs while running is still true, so a manager parked in AWAITING_CONNECTION
            // resumes with C_CONNECTION_OK here, before stop() clears running.
            setConnectionLost(false, false);
            stop();
        }
    }

    /**
     * Second monitor for connection changes; setConnectionLost holds it and stop() notifies it.
     */
    private Object CONN_MONITOR = new Object();


    /**
     * @param isLogsCleared whether the source logs were cleared; restarts the sequence at 0
     */
    public synchronized void setConnectionLost(boolean isConnectionLost, boolean isLogsCleared) {
        synchronized (CONN_MONITOR) {
            isSourceUnavailable = isConnectionLost;
            log.warn("ConnectionLost=" + isConnectionLost);
            if (!isConnectionLost) {
                if (isLogsCleared) {
                    // A fresh SeqNo is moved to 0, so polling and processing measure from 0 after
                    // the source's logs were cleared.
                    lastSeqSent = SeqNo.createSeqNo().createSeqNo(0);
                }
            }

            // Wakes only a machine in AWAITING_CONNECTION, even when the connection is reported
            // lost: C_CONNECTION_OK leads to doPolling, which sees isSourceUnavailable and posts
            // C_CONNECTION_LOST, parking it again.
            if (fsm.ws == WaitingStates.AWAITING_CONNECTION) {
                fsm.ws = WaitingStates.NOT_WAITING;

                if (!running) {
                    fsm.setEvent(C_SHUTDOWN);
                } else {
                    fsm.setEvent(C_CONNECTION_OK);
                }
                // The woken machine runs on the caller's thread, holding both the manager's lock
                // and CONN_MONITOR.
                run();
            }
        }
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(long ms) {
        this.pollInterval = ms;
        synchronized (inbuffer) {
            inbuffer.notifyAll();
        }
    }

    public void setMaxLegalSequenceNumber(long num) {
        // Read by processingTraps_irregularity as the refetch end when nothing later is buffered;
        // this setter does not take the manager's lock.
        MAX_LEGAL_SEQ = num;
    }


    /**
     * Moves events that directly follow lastSeqSent from inbuffer into output, advancing
     * lastSeqSent per event; with lastSeqSent 10, keys 11, 12 and 14, and each next expected
     * number one higher, it delivers 11 and 12 and stops at the missing 13, returning 2. The
     * caller must hold the inbuffer lock.
     */
    private final int processingTraps_inSequence(List<Syncable> output) {
        boolean inSequence;
        SeqNo key;
        int count = 0;
        if (log.isDebugEnabled()) stateSummary = "Processed";

        // inSequence becomes false when the next expected event is not in the
        // inbuffer, i.e. on an irregularity or when there are no more events.
        inSequence = true;
        while (inSequence && !inbuffer.isEmpty()) {
            SeqNo expectedSeq = lastSeqSent.nextExpectedSeq();
            // An undefined position takes the lowest buffered key, so this branch always finds an
            // event and a pass from an unknown position never returns 0.
            if (expectedSeq.seqNo() == UNDEFINED_SEQ) {
                key = inbuffer.firstKey();
            } else {
                key = expectedSeq;
            }
            Object eventObject = inbuffer.get(key);
            inSequence = (eventObject != null);
            if (inSequence) {
                long seq = 0;
                if (eventObject instanceof Syncable) {
                    Syncable syncableEvent = (Syncable) eventObject;
                    seq = syncableEvent.getSequenceNumber();
                    output.add(syncableEvent);
                } else {
                    seq = key.seqNo();
                }

                if (log.isDebugEnabled()) {
                    stateSummary = stateSummary + " " + seq;
                }
                lastSeqSent = key;
                inbuffer.remove(key);
                count++;
                // Stopping at the cap lets the caller deliver this batch before the next pass
                // continues.
                if (count == MAX_EVENTS_PER_ITERATION) {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Called when the next expected number is absent; it queues the numbers up to the next
     * buffered key for refetch, or skips the gap when it spans maxGap or more.
     */
    private final int processingTraps_irregularity() {
        Object eventObject;
        int cond = C_UNDEFINED;

        SeqNo expectedSeq = lastSeqSent.nextExpectedSeq();
        SeqNo key = expectedSeq;
        eventObject = inbuffer.get(expectedSeq);
        if (eventObject == null) { // expected sequence number not exist in inbuffer to process
            // signal Traps Missing from in-sequence and continue.
            SeqNo refetchFrom = expectedSeq;
            SeqNo refetchTo = SeqNo.createSeqNo();
            // The first buffered key at or after the expected number closes the gap; keys below it
            // are not considered.
            SortedMap<SeqNo, Syncable> tailMap = inbuffer.tailMap(key);
            if (!tailMap.isEmpty()) {
                SeqNo firstKey = tailMap.firstKey();
                refetchTo = firstKey.createSeqNo(firstKey.seqNo() - 1);
            } else {
                // With nothing later buffered, the range runs to MAX_LEGAL_SEQ; with the default
                // Integer.MAX_VALUE and maxGap of 500 the span is far too wide, so the position is
                // reset instead.
                refetchTo = expectedSeq.createSeqNo(MAX_LEGAL_SEQ);
            }
            // The list holds at most MAX_EVENTS_PER_ITERATION numbers, but the span test below
            // uses the full range.
            List<SeqNo> missed = SeqNo.getMissing(refetchFrom, refetchTo, MAX_EVENTS_PER_ITERATION);
            // With expected 13 and next buffered key 16, the range is 13 to 15, a span of 2 under
            // the default maxGap of 500, so C_TRAPS_MISSING is posted.
            if (refetchTo.seqNo() - refetchFrom.seqNo() < maxGap) {
                missingItems.addAll(missed);
                log.debug("processingTraps_irregularity: adding " + missed.size() + " items to missing. We are missing from " + refetchFrom + " to " + refetchTo);
                cond = C_TRAPS_MISSING;
            } else {
                log.warn("processingTraps_irregularity  dropping traps between " + refetchFrom + " and " + refetchTo);
                // An undefined position makes the next pass start from the lowest buffered key,
                // skipping the gap.
                lastSeqSent = SeqNo.createSeqNo();
                cond = C_TRAPS_IN_SEQUENCE;

            }
            if (log.isDebugEnabled()) stateSummary = stateSummary + " Missing";
        } else if (eventObject instanceof Exception) {
            // missing event in inbuffer
            log.warn("Missing event for " + expectedSeq, (Throwable) eventObject);
            if (log.isDebugEnabled()) stateSummary = stateSummary + "Unavail:" + expectedSeq;
            // The unavailable number counts as sent so processing moves on past it.
            lastSeqSent = expectedSeq;
            cond = C_TRAP_UNAVAILABLE;
        }
        return cond;
    }

    /**
     * Listener failures are logged and swallowed so the state machine keeps running.
     */
    private final void processingTraps_output(List<Syncable> output) {
        try {
            listener.handleEvents(output, name);
        } catch (Exception e) {
            log.error("Failed handling events", e);
        }
    }


    /**
     * Run by the distributor container's thread; it only wakes a manager parked for a poll.
     */
    class TimeOutTask implements Runnable {
        public void run() {
            // Wake SyncManager again when timeOut is end. The manager's lock keeps the check and
            // the wake-up from racing with handleEvents() and setConnectionLost().
            synchronized (SyncManager.this) {
                // The test and the wake-up happen under the manager's lock, so a machine already
                // running, or parked in AWAITING_CONNECTION, is left alone.
                if (fsm.ws == WaitingStates.AWAITING_POLL) {
                    fsm.ws = WaitingStates.NOT_WAITING;
                    fsm.setEvent(C_TIMEOUT);
                    SyncManager.this.run();
                }
            }
        }
    }

    /**
     * Once set, a gap of more than one number is refetched with one getMany call; this setter does
     * not take the manager's lock.
     */
    public void setGetManySyncSource(GetManySyncSource gmSyncSource) {
        getManySyncSource = gmSyncSource;
    }

}
