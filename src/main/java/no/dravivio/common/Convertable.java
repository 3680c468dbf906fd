package no.dravivio.common;

/**
 * A value that can create another value of its own kind from an object.
 */
public interface Convertable {

    Object createValue(Object value);
}
