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
     * The range is parsed into con, but the step is stored on this instance.
     */
    public void parseIntegerConstraint(AxxIntStepConstraint con, String str, String step) throws NumberFormatException
    {
        AxxIntConstraint.parseIntegerConstraint(con, str);
        this.stepSize = Long.parseLong(step);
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
     * Keeps the given value unless a default exists; the value is not moved into range or onto the
     * step.
     */
    long getLegalValue(long value)
    {
        AxxInteger def = (AxxInteger)getDefaultValue();
        if (def != null) {
            value = def.longValue();
        }
        return value;
    }
}
