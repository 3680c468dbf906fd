/*
 * Enumerated value held as a string, whose choices, labels and descriptions come from an
 * AxxMOIDEnumConstraint found through its constraint id or set directly. Constructors take an
 * explicit value or, when given only an id, fall back to the constraint's default and then to the
 * first entry of its value set. Label and description lookups and selectLabel all go to the
 * constraint with the stored string. equals compares the string and then the constraints or their
 * ids.
 */
package no.dravivio.common.val;

import no.dravivio.common.Convertable;
import no.dravivio.common.config.ContId;

public class AxxMOIDEnum extends AxxValue implements Convertable
{
    
	private static final long serialVersionUID = 8408426988221854170L;
	private String value;

	public AxxMOIDEnum()
	{
		super();
	}
	
    public AxxMOIDEnum(String constraintId)
    {
        this(constraintId, (ContId)null);
    }
    
    /**
     * 
     * @param constraintId
     * @param containerId
     */
    public AxxMOIDEnum(String constraintId, ContId containerId)
    {
        super(constraintId);
        setContainerId(containerId);
        // Get the default value from constraint used to create this
        AxxMOIDEnumConstraint constr =(AxxMOIDEnumConstraint) getConstraint(); 
        AxxMOIDEnum defaultVal = null;
        // Without a constraint the value stays null; with one, the default wins, and with neither
        // a default nor a non-empty value set the value also stays null.
        if (constr != null) {
            defaultVal = (AxxMOIDEnum)constr.getDefaultValue();
            if (defaultVal == null) {
                AxxMOIDEnum[] vset = constr.getAxxValueSet();
                if (vset != null && vset.length > 0) {
                    defaultVal = vset[0];
                }
            }
            if (defaultVal != null) {
                setValue(defaultVal.value());
            }
        }
    }

    /**
     * 
     * @param value
     * @param constraintId
     * @param containerId
     */

    public AxxMOIDEnum(String value, String constraintId, ContId containerId)
    {
        super(constraintId);
        setContainerId(containerId);
        setValue(value);
    }
    
    public AxxMOIDEnum(String value, AxxMOIDEnumConstraint constraint)
    {
        this(value, constraint.getConstraintId(), constraint.getContainerId());
        // Attaches the given constraint object directly, after the id and container have been
        // taken from it.
        setDynamicConstraint(constraint);
    }

    /**
     * 
     * @param value
     * @param constraintId
     */
    public AxxMOIDEnum(String value, String constraintId)
    {
        super(constraintId);
        setValue(value);
    }

    public Object getValue()
    {
        return value();
    }
    
    public void setValue(String val)
    {
        this.value = val;
    }
    
    /**
     * @return String
     */
    public final String value()
    {
        return value;
    }
    
    public Object getLabel()
    {
        Object label = null;

        AxxMOIDEnumConstraint constr =(AxxMOIDEnumConstraint) getConstraint();           
        if (constr != null) {
            label = constr.getLabel(value());
        } else {
            // Without a constraint the label reports the constraint id instead of failing.
            label = "<Unknown Id:"+getConstraintId()+">";
        }

        return label;
    }
    
    public String getDescription()
    {
        String description = null;

        AxxMOIDEnumConstraint constr =(AxxMOIDEnumConstraint) getConstraint();
        if (constr != null) {
            description = constr.getDescription(value());
        }
            
        return description;
    }
    
    public void selectLabel(Object label)
    {
    	AxxValueConstraint constraint = getConstraint();
    	if(constraint != null)
    	{
    		AxxMOIDEnumConstraint constr = (AxxMOIDEnumConstraint) constraint; 
    		// Reverse lookup: the constraint maps the label back to a value; with no constraint
    		// the value is left unchanged.
    		this.value = constr.getValue(label);
    	}
    }
    
    public String toString()
    {
        // Value and label are joined with no separator.
        return value + getLabel().toString();
    }
    
    /**
     * @return boolean
     */
    public boolean equals(Object o)
    {
        if( o == null ) return false;

        boolean result = false;
        if (this == o)
        {
            result = true;
        }
        else if (o instanceof AxxMOIDEnum)
        {
            AxxMOIDEnum obj = (AxxMOIDEnum) o;
            if (this.value == null ? obj.value() == null : this.value.equals(obj.value()))
            {
            	// If we have the constraints, then we need to test the whole thing
            	String thisConstrId = this.getConstraintId(); 
            	AxxValueConstraint thisConstr = this.getConstraint(); 
            	String objConstrId = obj.getConstraintId(); 
            	AxxValueConstraint objConstr = obj.getConstraint(); 
            	// Equal strings are not enough: if both constraints are present they must be
            	// equal, else if both ids are present they must match. When neither pair is
            	// complete, e.g. one side has neither constraint nor id, the result is false.
            	if (thisConstr != null && objConstr != null)
            	{
                    result = (thisConstr.equals(objConstr));
            	}
            	else if (thisConstrId != null && objConstrId != null)
            	{
            		result = (thisConstrId.equals(objConstrId));
            	}
            }
        }
        return result;
    }

    public int hashCode()
    {
        // Uses only the string, so objects that equals accepts share a hash.
        return value() == null ? 0 : value().hashCode();
    }
    
    /**
     * Create a {@link AxxMOIDEnum} from the given input object, which must be a {@link String}.
     */
	public Object createValue(Object value) 
	{
		AxxMOIDEnum convertedVal = null;
		if( value instanceof String )
		{
			
			// The text "null" maps to this object only while its own value is null.
			if( ((String)value).equalsIgnoreCase("null") && getValue() == null )
			{
				return this;
			}

			AxxMOIDEnumConstraint con = (AxxMOIDEnumConstraint)getConstraint();
			
			if( con != null )
			{
				AxxMOIDEnum[] valueSet = con.getAxxValueSet();
				// Returns the value set's own instance whose value equals the text; the result is
				// null when no entry matches, no constraint is found or the input is not a String.
				for( int i = 0; i < valueSet.length; i++ )
				{
					if( value.equals( valueSet[i].getValue() ) )
					{
						convertedVal = valueSet[i];
						break;
					}
				}
			}
		}
		return convertedVal;
	}
}
