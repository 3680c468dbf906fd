package no.dravivio.common.eventsynch;

/**
 * What a SyncManager that has left its loop waits for.
 */
public enum WaitingStates {
    AWAITING_POLL, AWAITING_CONNECTION, NOT_WAITING
}
