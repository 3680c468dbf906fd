package no.dravivio.common.val;

import no.dravivio.common.Convertable;

/**
 * A long value that may be tied to an integer constraint, whose labels are used when printing it.
 */
public class AxxInteger extends AxxValue  implements Convertable, Comparable<AxxInteger>
{
    static final long serialVersionUID = -3064136214720313290L;
    
    private long value;
    /**
     * Boxed copy cached for getValue and not serialized. Every setter must clear it.
     */
    private transient Long oval;
    
    /**
     * Creates an integer with the given value, constrained by the given constraint.
     * 
     * @param val
     */
    public AxxInteger(long val, AxxIntConstraint constraint)
    {
    	super(constraint);
        setValue(val);
    }
    
    /**
     * Creates a new integer constrained by the *named* integer constraint and,
     * if that constraint is found, initialized to a value legal for it.
     */
    public AxxInteger(String cid)
    {
        super(cid);
        AxxIntConstraint constr =(AxxIntConstraint) getConstraint(); 
        if (constr != null )
        {
            // The field is still 0 here, so the start value is the constraint's default or its
            // first finite bound.
            value = constr.getLegalValue(value);
        }
    }
    
    /**
     * Constructs a new integer that is legal according to the given constraint.
     * @param constraint
     */
    public AxxInteger(AxxIntConstraint constraint)
    {
    	super(constraint);
        value = constraint.getLegalValue(0);
    }
    
    
    /**
     * Creates an integer that has the given value, and is constrained by the
     * (named) integer constraint.
     */
    public AxxInteger(long val, String cid)
    {
        super(cid);
        setValue(val);
    }
    
    public AxxInteger(long value)
    {
        this(value, (String)null);
    }
    
    public AxxInteger()
    {
        this(0);
    }
    
    /**
     * @param defaultVal
     * @param constraintString e.g "0..2"
     * @param description
     * 
     * @return AxxInteger 
     */
    public static AxxInteger create(long defaultVal, String constraintString, String description)
    {
    	AxxIntConstraint cons = AxxIntConstraint.create(constraintString, description);
    	return new AxxInteger(defaultVal, cons);
    }
    
    
    public Object getValue()
    {
    	if (oval == null) {
    		oval = new Long(value);
    	}
    	return oval;
    }
    
    /**
     * Returns the value truncated to an int.
     */
    public Object getIntegerValue()
    {
        // Values outside the int range wrap around.
        return new Integer(value());
    }
    
    public void setValue(long val)
    {
        value = val;
        oval = null;
    }
    
    public void setValue(Number val)
    {
        setValue(val.longValue());
    }
    
    public void setValue(String str)
    {
        setValue(Long.parseLong(str));
    }
    
    /**
     * Values outside the int range wrap around.
     */
    public int value() { 
        return (int)value; 
    }
    
    public long longValue() { 
        return value; 
    }
    
    public String toString()
    {
    	AxxIntConstraint con = (AxxIntConstraint)getConstraint();
    	String str = null;
    	if (con != null) {
    		// Prefers the label of the first matching constraint element.
    		str = con.getName(value);
    	}
    	if (str == null) {
    		str = super.toString();
    	}
        return str;
    }
    
    /**
     * Tests for equality by comparing the value and the constraint id.
     */
    public boolean equals(Object o)
    {
    	// Equal when the value and the constraint id match. hashCode uses only the value, which
    	// keeps the two consistent.
    	boolean result = false;
    	if (o instanceof AxxInteger)
    	{
    		AxxInteger aint = (AxxInteger)o;
    		String thisConstrId = this.getConstraintId();
    		String objConstrId = aint.getConstraintId();
    		result = (this.value == aint.value
    				&& (thisConstrId == null ? objConstrId == null : thisConstrId.equals(objConstrId)));
    	}
            
        return result;
    }
    
    public int hashCode()
    {
        return (int)(value ^ (value >>> 32));
    }
    
    /**
     * An illegal current value is replaced by the constraint's legal value before the constraint
     * is stored; a legal value is kept. A constraint that is not an AxxIntConstraint throws
     * ClassCastException.
     */
    public void setConstraint(AxxValueConstraint con)
    {
    	AxxIntConstraint intCon = (AxxIntConstraint)con;
    	if (!intCon.isLegal(value)) {
    		value = intCon.getLegalValue(value);
    		oval = null;
    	}
    	super.setConstraint(con);
    }

    /* 
     * Create an Int value from input {@link Number} or {@link String}
     * @see no.dravivio.common.Convertable#createValue(java.lang.Object)
     */
	public Object createValue(Object value) 
	{
		// Results carry a null constraint id. Other input types give null, and a malformed string
		// throws NumberFormatException.
		Object retVal = null;
		if (value instanceof Number) 	{
			retVal = new AxxInteger(((Number)value).longValue());
		} else if (value instanceof String) {
			long longVal = Long.parseLong((String)value);
			retVal = new AxxInteger(longVal);
		}
		
		return retVal;
	}

	
	public int compareTo(AxxInteger o) {
		int diff = Long.compare(this.value, o.value);
		if (diff < 0) {
			return -1;
		} else if (diff > 0) {
			return 1;
		} else {
			return 0;
		}
	}
 
}
