/*
 * A checked exception for communication failures, made with a message alone or with a message and
 * the underlying cause.
 */
package no.dravivio.common.msg;

/**
 * A failure to communicate with another party.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
