package no.dravivio.common.eventsynch;

/**
 * A failure to read from a sync source.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
