package no.dravivio.common.val;

/**
 * Integer constraint that also requires values to be multiples of a step size, which is 1 by
 * default.
 */
public class AxxIntStepConstraint extends AxxIntConstraint
{
	
	private static final long serialVersionUID = -3817807107095514754L;

	private long stepSize = 1;
    
    private boolean mantadory = true;
    
    
    public AxxIntStepConstraint(String cid)
    {
        super(cid);
    }
    
    @Override
    public AxxValue createValue(Object defaultValue) {
        AxxStepInteger value = new AxxStepInteger(getConstraintId());
        if (defaultValue != null) {
        	value.setValue((Number)defaultValue);
        }
        return value;
    }
    
    public AxxIntStepConstraint(String cid, Boolean mantadory)
    {
        super(cid);
        this.mantadory = mantadory;
    }
    
    public long getStepSize()
    {
        return this.stepSize;
    }
    
    public boolean isMantadoryStepSize()
    {
        return this.mantadory;
    }
    
    public void setStepSize(long stepSize)
    {
        this.stepSize = stepSize;
    }
    
    /**
     * The range and the step are both stored on con.
     */
    public void parseIntegerConstraint(AxxIntStepConstraint con, String str, String step) throws NumberFormatException
    {
        AxxIntConstraint.parseIntegerConstraint(con, str);
        con.stepSize = Long.parseLong(step);
    }
    
    /**
     * Multiples are counted from zero, not from the range start. With "1..10" and step 3, the
     * values 3, 6 and 9 pass and 1 fails. A step of 0 throws ArithmeticException.
     */
    public boolean isLegal(long val) 
    {
        if (super.isLegal(val)) {
            return (val % stepSize) == 0;
        }
        else {
            return false;
        }
    }
    
    /**
     * A default wins. Otherwise a legal value is kept and an illegal one becomes the first finite
     * bound, as in the superclass, moved up onto the step.
     */
    long getLegalValue(long value)
    {
        AxxInteger def = (AxxInteger)getDefaultValue();
        if (def != null) {
            value = def.longValue();
        }
        else if (!isLegal(value)) {
            value = getLegalValue();
            value += Math.floorMod(-value, stepSize);
        }
        return value;
    }
}
