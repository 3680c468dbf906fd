package no.dravivio.common.resource;

/**
 * Builds a resource from its tag data.
 */
public interface ResourceBuilder {

    String getTag();
}
