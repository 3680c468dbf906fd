package no.dravivio.common.val;

import java.io.Serializable;

import no.dravivio.common.config.ContId;

/**
 * Base of the values. A value names its constraint by id and may hold the constraint itself; an
 * attached constraint wins over the one registered under the id.
 */
public abstract class AxxValue implements Serializable
{
    static final long serialVersionUID = 2853305519626437392L;

    private String constraintId;
    private AxxValueConstraint constraint;
    private ContId containerId;

    public AxxValue()
    {
    }

    public AxxValue(String constraintId)
    {
        this.constraintId = constraintId;
    }

    public AxxValue(AxxValueConstraint constraint)
    {
        this(constraint.getConstraintId());
        this.constraint = constraint;
    }

    public abstract Object getValue();

    public abstract void setValue(String value);

    public String getConstraintId()
    {
        return constraintId;
    }

    /**
     * The attached constraint, else the one registered under the constraint id, else null.
     */
    public AxxValueConstraint getConstraint()
    {
        return constraint != null ? constraint : AxxValueConstraint.find(constraintId);
    }

    public void setConstraint(AxxValueConstraint con)
    {
        constraint = con;
    }

    public void setDynamicConstraint(AxxValueConstraint con)
    {
        constraint = con;
    }

    public void setContainerId(ContId containerId)
    {
        this.containerId = containerId;
    }

    public String toString()
    {
        return String.valueOf(getValue());
    }
}
