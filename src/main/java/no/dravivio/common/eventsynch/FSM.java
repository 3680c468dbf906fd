/*
 * Tracks the sync state as an int index into states. Each event method passes pairs of from and to
 * states to transition, which applies the first pair matching the current state. An event with no
 * pair for the current state leaves the state unchanged and sets that state's stateError flag,
 * which nothing here clears. The event and ws fields are kept for callers and are not used by any
 * transition.
 */
package no.dravivio.common.eventsynch;

/**
 * The state machine of a SyncManager. Each transition method moves the current state on; a
 * condition the current state does not handle leaves it and sets its stateError flag.
 */
public class FSM {
    private static final int START = 0;
    private static final int INITIALIZING = 1;
    private static final int PROCESSING_TRAPS = 2;
    private static final int COLLECTING_TRAPS = 3;
    private static final int AWAITING_POLL = 4;
    private static final int POLLING = 5;
    private static final int AWAITING_CONNECTION = 6;
    private static final int END = 7;

    public static class State {
        public final String name;
        public boolean stateError = false;

        State(String name) {
            this.name = name;
        }
    }

    /**
     * Ordered to match the index constants, so that states[currentState] is the State for the
     * current index. Reordering either list breaks getStateName and the error flags.
     */
    public State[] states = { new State("Start"), new State("Initializing"), new State("ProcessingTraps"),
            new State("CollectingTraps"), new State("AwaitingPoll"), new State("Polling"),
            new State("AwaitingConnection"), new State("End") };

    public WaitingStates ws = WaitingStates.NOT_WAITING;

    private int currentState = START;
    private int event = 0;

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public int getCurrentState() {
        return currentState;
    }

    public String getStateName(int state) {
        return states[state].name;
    }

    public void setCurrentState(int state) {
        currentState = state;
    }

    /**
     * @param fromTo pairs of a state and the state it moves to
     */
    private void transition(int... fromTo) {
        // Steps by two over from, to pairs. For example, success() in COLLECTING_TRAPS skips the
        // INITIALIZING pair and matches the second pair, moving to PROCESSING_TRAPS.
        for (int i = 0; i < fromTo.length; i += 2) {
            if (fromTo[i] == currentState) {
                currentState = fromTo[i + 1];
                return;
            }
        }
        states[currentState].stateError = true;
    }

    public void startUp() {
        transition(START, INITIALIZING);
    }

    public void success() {
        transition(INITIALIZING, PROCESSING_TRAPS, COLLECTING_TRAPS, PROCESSING_TRAPS, POLLING, PROCESSING_TRAPS);
    }

    public void reinit() {
        transition(PROCESSING_TRAPS, INITIALIZING);
    }

    public void shutdown() {
        // In END no pair matches, so calling shutdown there sets End's stateError.
        transition(PROCESSING_TRAPS, END, COLLECTING_TRAPS, PROCESSING_TRAPS, AWAITING_POLL, PROCESSING_TRAPS,
                AWAITING_CONNECTION, PROCESSING_TRAPS);
    }

    public void trapsUnavailable() {
        // A self transition that leaves PROCESSING_TRAPS as it is, but flags an error when called
        // in any other state.
        transition(PROCESSING_TRAPS, PROCESSING_TRAPS);
    }

    public void trapsInSequence() {
        transition(PROCESSING_TRAPS, PROCESSING_TRAPS);
    }

    public void trapsMissing() {
        transition(PROCESSING_TRAPS, COLLECTING_TRAPS, POLLING, COLLECTING_TRAPS);
    }

    public void noTraps() {
        transition(PROCESSING_TRAPS, AWAITING_POLL);
    }

    public void trapsReceived() {
        transition(AWAITING_POLL, PROCESSING_TRAPS);
    }

    public void timeOut() {
        transition(AWAITING_POLL, POLLING);
    }

    public void pollError() {
        transition(POLLING, PROCESSING_TRAPS);
    }

    public void connectionLost() {
        transition(POLLING, AWAITING_CONNECTION);
    }

    public void connectionOK() {
        transition(AWAITING_CONNECTION, POLLING);
    }
}
