/*
 * Wraps one string id fixed at construction; without its own equals, two ids compare by identity.
 */
package no.dravivio.common.config;

import java.io.Serializable;

/**
 * The id of a configuration container.
 */
public class ContId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public ContId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
