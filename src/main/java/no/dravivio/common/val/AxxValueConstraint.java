package no.dravivio.common.val;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.common.config.ContId;

/**
 * Base of the constraints. A constraint created with an id is registered under it, so values
 * that name the id find it; a later constraint with the same id replaces the earlier one.
 */
public abstract class AxxValueConstraint implements Serializable
{
    static final long serialVersionUID = -6101466930329617064L;

    private static final Map<String, AxxValueConstraint> registry = new ConcurrentHashMap<String, AxxValueConstraint>();

    private String constraintId;
    private ContId containerId;
    private String description;
    private AxxValue defaultValue;

    public AxxValueConstraint()
    {
    }

    public AxxValueConstraint(String constraintId)
    {
        this.constraintId = constraintId;
        if (constraintId != null) {
            registry.put(constraintId, this);
        }
    }

    /**
     * The constraint registered under the id, or null; a null id finds nothing.
     */
    static AxxValueConstraint find(String constraintId)
    {
        return constraintId == null ? null : registry.get(constraintId);
    }

    public abstract AxxValue createValue(Object defaultValue);

    public abstract void accept(IAxxValueConstraintVisitor visitor);

    public String getConstraintId()
    {
        return constraintId;
    }

    public ContId getContainerId()
    {
        return containerId;
    }

    public void setContainerId(ContId containerId)
    {
        this.containerId = containerId;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public AxxValue getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(AxxValue defaultValue)
    {
        this.defaultValue = defaultValue;
    }
}
