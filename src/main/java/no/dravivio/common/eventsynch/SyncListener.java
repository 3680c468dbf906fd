package no.dravivio.common.eventsynch;

import java.util.List;

/**
 * Receives events in sequence order.
 */
public interface SyncListener {

    void handleEvents(List<Syncable> events, String name);

    void lostEvents(String listener);
}
