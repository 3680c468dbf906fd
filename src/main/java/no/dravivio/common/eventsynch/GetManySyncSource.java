package no.dravivio.common.eventsynch;

import java.util.List;
import java.util.Set;

/**
 * A source that refetches several events at once.
 */
public interface GetManySyncSource {

    List<Syncable> getMany(Set<SeqNo> seqNos) throws SyncException;
}
