package no.dravivio.common.eventsynch;

/**
 * The source that events are polled and refetched from.
 */
public interface SyncSource {

    /**
     * @return the newest sequence number, -2 when the source has none
     */
    long getLast() throws SyncException;

    Syncable get(long seqNo) throws SyncException;
}
