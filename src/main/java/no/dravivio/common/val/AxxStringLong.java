package no.dravivio.common.val;

/**
 * Adds no state or behaviour; only the type differs from AxxString.
 */
public class AxxStringLong extends AxxString {

    /** The serial version unique id */
    private static final long serialVersionUID = -4982450508066454079L;

} // end class AxxStringLong
