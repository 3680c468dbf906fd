/*
 * Adds a step size to the unsigned 64-bit constraint. A value is legal only when the base
 * constraint accepts it and it is a whole multiple of the step, which starts at one.
 */
package no.dravivio.common.val;

import java.math.BigInteger;

public class AxxUInt64StepConstraint extends AxxUInt64Constraint {

    /** serial version unique identifier */
    private static final long serialVersionUID = 4157186581101136899L;
    private BigInteger stepSize = BigInteger.ONE;
    /**
     * Within this class it is only reported back through isMantadoryStepSize.
     */
    private boolean mantadory = true;

    public AxxUInt64StepConstraint(String cid)
    {
        super(cid);
    }

    public AxxUInt64StepConstraint(String cid, Boolean mantadory)
    {
        super(cid);
        // Unboxing means a null Boolean throws NullPointerException here.
        this.mantadory = mantadory;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public AxxValue createValue(Object defaultValue) {
        AxxStepUInt64 value = new AxxStepUInt64(getConstraintId());
        if(defaultValue != null) {
            value.setValue((Number)defaultValue);
        }
        return value;
    }


    public BigInteger getStepSize() {
        return stepSize;
    }
    
    public void setStepSize(BigInteger stepSize) {
        this.stepSize = stepSize;
    }

    public boolean isMantadoryStepSize() {
        return mantadory;
    }

    public void parseUInt64Constraint(AxxUInt64StepConstraint con, String str,String step) throws NumberFormatException {

        // The static parse fills con, and the step is stored on con too. A bad constraint
        // string throws before the step changes. The step must be decimal.
        AxxUInt64Constraint.parseUInt64Constraint(con,str);
        con.stepSize = new BigInteger(step);
    }

    @Override
    public boolean isLegal(BigInteger value) {
        if (super.isLegal(value)) {
            // With a step of 5, an in-range value of 10 is legal and 12 is not. BigInteger.mod
            // throws ArithmeticException for a step of zero or less.
            return value.mod(stepSize).compareTo(BigInteger.ZERO) == 0;
        }
        return false;
    }

    /**
     * Overloads rather than overrides the inherited getLegalValue(). It returns the default value
     * when one is set, else the argument unchanged.
     */
    BigInteger getLegalValue(BigInteger value) {
        AxxUInt64 def = (AxxUInt64)getDefaultValue();
        if (def != null) {
            value = def.value();
        }
        return value;
    }
}
