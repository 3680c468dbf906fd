package no.dravivio.common.val;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Constraint used when the value of an attribute is one of a set of MOIDs, each with a label and
 * a description. The value set keeps the order in which the values were added.
 */
public class AxxMOIDEnumConstraint extends AxxValueConstraint
{
    static final long serialVersionUID = 3198827469173506212L;

    private Map<String, String> labels = new LinkedHashMap<String, String>();
    private Map<String, String> descriptions = new HashMap<String, String>();
    /**
     * Transient cache, rebuilt lazily. addValue clears it.
     */
    private transient AxxMOIDEnum[] valueSet = null;

    public AxxMOIDEnumConstraint(String constraintId)
    {
        super(constraintId);
    }

    /**
     * Adds a value with its label and description; adding a known value replaces them.
     */
    public void addValue(String value, String label, String description)
    {
        labels.put(value, label);
        descriptions.put(value, description);
        valueSet = null;
    }

    /**
     * Returns the cached array itself. Each element is bound to this constraint.
     */
    public AxxMOIDEnum[] getAxxValueSet()
    {
        if (valueSet == null) {
            AxxMOIDEnum[] valueSet = new AxxMOIDEnum[labels.size()];
            int j = 0;
            for (String value : labels.keySet()) {
                valueSet[j++] = new AxxMOIDEnum(value, this);
            }
            this.valueSet = valueSet;
        }
        return valueSet;
    }

    /**
     * AxxStringEnumConstraint.UNKNOWN_LABEL for a value that is not in the set.
     */
    public String getLabel(String value)
    {
        return labels.containsKey(value) ? labels.get(value) : AxxStringEnumConstraint.UNKNOWN_LABEL;
    }

    /**
     * Null for a value that is not in the set.
     */
    public String getDescription(String value)
    {
        return descriptions.get(value);
    }

    /**
     * The first value, in the order added, with this label; null when none has it.
     */
    public String getValue(Object label)
    {
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            if (Objects.equals(entry.getValue(), label)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Creates a value with this constraint id and container id. A String argument is set as the
     * value; otherwise it starts at the default or first value.
     */
    @Override
    public AxxValue createValue(Object value)
    {
        AxxMOIDEnum moid = new AxxMOIDEnum(getConstraintId(), getContainerId());
        if (value instanceof String) {
            moid.setValue((String)value);
        }
        return moid;
    }

    @Override
    public void accept(IAxxValueConstraintVisitor visitor)
    {
        // Enum constraints are not visited
    }
}
