package no.dravivio.common.val;

import java.util.Objects;

import no.dravivio.common.Convertable;
import no.dravivio.common.config.ContId;

/**
 * String enumeration class. Mantadory constraint is
 * required for enumeration constraint. A typical implementation after
 * construction will then be: <CODE>selectLabel(labelOfTheUserChoice)</CODE>.
 * 
 */
public class AxxStringEnum extends AxxValue implements Convertable {
    
    /** The serial version unique id */
    static final long serialVersionUID = -7054000395155473446L;
    /**
     * Holds the stored value, not the label; may be null.
     */
    private String value;
    
    /**
     * Create an enum with no value or constraint. No
     * <CODE>selectLabel</CODE> operations is possible before constraint is set.
     */
    public AxxStringEnum() {
        // The cast picks the String constructor; a bare null would match the constraint
        // constructor too.
        this((String)null);
    }
    
    /**
     * Create an enumuration with a constraint.
     */
    public AxxStringEnum( AxxStringEnumConstraint constraint ) {
        // The constraint must not be null. Its id goes to the superclass before the constraint
        // itself is attached.
        this(constraint.getConstraintId());
        setConstraint(constraint);
    }
    
    /**
     * Create an enumeration with a value. Selection of labels are not
     * possible before constraint is set. The constraintId must
     * match the id of the constraint before <CODE>selectLabel</CODE> is used.
     */
    public AxxStringEnum( String val, String constraintId ) {
        super(constraintId);
        setValue(val);
    }
    
    /**
     * Create an enumuration value.
     */
    public AxxStringEnum( String val, String constraintId, ContId containerId ) {
        this(val, constraintId);
        setContainerId(containerId);
    }
    
    /**
     * Create an enumeration with a constraint.
     */
    public AxxStringEnum( String val, AxxStringEnumConstraint constraint ) {
        this(val, constraint.getConstraintId());
        setConstraint(constraint);
    }
    
    /**
     * Create an enumeration with the give constraint id.
     * Operations that depends on the constraint is not possible
     * before constraint is set with setConstraint().
     */
    public AxxStringEnum( String constraintId ) {
        // The cast picks the (String, ContId) constructor over (String, String).
        this(constraintId, (ContId)null);
    }
    
    /**
     * Create an enumeration with the give constraint id.
     * Operations that depends on the constraint is not possible
     * before constraint is set with setConstraint().
     */
    public AxxStringEnum( String constraintId, ContId containerId ) {
        super(constraintId);
        setContainerId(containerId);
        
        // If no constraint is found for the id, the value stays null.
        AxxStringEnumConstraint constr = (AxxStringEnumConstraint)getConstraint();
        AxxStringEnum defaultVal = null;
        if( constr != null ) {
            defaultVal = (AxxStringEnum)constr.getDefaultValue();
            if( defaultVal == null ) {
                AxxStringEnum[] vset = constr.getAxxValueSet();
                if( vset != null && vset.length > 0 ) {
                    // With the default entries collection, the value set is ordered by value
                    // string, so this is the smallest value.
                    defaultVal = vset[0];
                }
            }
            
            // The constraint's default value wins; otherwise the first value of the set is used.
            if( defaultVal != null ) {
                setValue(defaultVal.value());
            } // end if
        } // end if
    } // end AxxStringEnum(String, ContId)
    
    /**
     * A convencience method to create a new enum
     * with a constraint from a string. 
     */
    public static AxxStringEnum create( String constraintString, String description ) {
        AxxStringEnumConstraint con = AxxStringEnumConstraint.create(constraintString, description);
        return new AxxStringEnum(con);
    }
    
    /**
     * Returns the value of the enum.
     */
    public final String value() {
        return value;
    }

    /**
     * Get the label of the value set, UNKNOWN_LABEL if this is an invalid value.
     * 
     * @see no.dravivio.common.val.AxxStringEnumConstraint#getValue(String)
     */
    public String getLabel() {
        String label = null;
        AxxStringEnumConstraint constr = (AxxStringEnumConstraint)getConstraint();
        if( constr != null ) {
            label = constr.getLabel(value());
            if( label == null || AxxStringEnumConstraint.UNKNOWN_LABEL.equals(label) ) {
                // Treats the stored value as a label. getValue gives an empty string when no label
                // matches.
                String value = constr.getValue(value());
                if( value != null && !value.isEmpty() ) {
                    // Note: only for backward compatible use - we used to store the label as value
                    //       this would be very inflexible in the UECS model so its removed.
                    label = constr.getLabel(value);
                } // end if
            } // end if
        }
        else {
            // Example: constraint id "x" gives "<Unknown Id:x>".
            label = "<Unknown Id:"+getConstraintId() + ">";
        } // end if
        
        return label;
    } // end getLabel()
    
    public String getDescription() {
        String desc = null;
        AxxStringEnumConstraint constr = (AxxStringEnumConstraint)getConstraint();
        if( constr != null ) {
            // Throws IllegalArgumentException when the value is not in the constraint. Gives null
            // when there is no constraint.
            desc = constr.getDescription(value());
        }
        return desc;
    } // end getDescription()
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public Object getValue() {
        return value();
    } // end getValue()
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public void setValue( String val ) {
        value = val;
    } // end setValue()
    
    /**
     * Set the value of the enum with a label.
     * @param label The string label of the enum.
     */
    public void selectLabel( String label ) {
        AxxValueConstraint constraint = getConstraint();
        if( constraint != null ) {
            AxxStringEnumConstraint constr = (AxxStringEnumConstraint)constraint;
            // An unknown label sets the value to an empty string, not null. Without a constraint
            // the call does nothing.
            value = constr.getValue(label);
        } 
    } // end selectLabel()
    
    /** {@inheritDoc} */
    @Override
    public boolean equals( Object o ) {
        boolean result = false;
        
        if( o != null) {
            try {
                AxxStringEnum obj = (AxxStringEnum)o;
                // Equality needs both the same value and the same constraint id. The container id
                // is ignored.
                result = (Objects.equals(value, obj.value) && Objects.equals(getConstraintId(), obj.getConstraintId()));
            } catch( ClassCastException cce ) {
                //Ignore..
            } // end try/catch
        } // end if

        return result;
    } // end equals()
    
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses only the value, which stays consistent with equals because equal objects share a
        // value.
        return value == null ? 0 : value.hashCode();
    } // end hashCode()
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Show the label/description if valid presentation is possible
        // else show the value
        String label = null;
        try {
            // Any IllegalArgumentException here falls back to showing the raw value.
            label = getLabel();
        } catch( IllegalArgumentException iae ) {}
        
        StringBuffer sb = new StringBuffer();
        if( label != null && !AxxStringEnumConstraint.UNKNOWN_LABEL.equals(label)) {
            sb.append(label);
        } else {
            // A null value is appended as the text "null".
            sb.append(value());
        } 
        return sb.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    public Object createValue(Object value) {
        AxxStringEnum convertedVal = null;
        AxxStringEnumConstraint con = (AxxStringEnumConstraint) getConstraint();
        if(con != null) {
            // The cached array is shared, so the returned element is that shared instance.
            AxxStringEnum[] valueSet = con.getAxxValueSet();
            // The three loops run in turn and a later match overrides an earlier one. A
            // description match beats a label match, which beats a value match.
            if(value instanceof String) {
                // First check if the value is a valid value
                for (int i = 0; i < valueSet.length; i++) {
                    if(value.equals(valueSet[i].getValue())) {
                        convertedVal = valueSet[i];
                        break;
                    }
                } 
                
                // Chech if the value is a valid label
                for (int i = 0; i < valueSet.length; i++) {
                    if(value.equals(valueSet[i].getLabel())) {
                        convertedVal = valueSet[i];
                        break;
                    }
                }
                
                // And description!?
                for (int i = 0; i < valueSet.length; i++) {
                    if(value.equals(valueSet[i].getDescription())) {
                        convertedVal = valueSet[i];
                        break;
                    }
                }
                
            } else if(value == null) {
                // This is a simple hack to use 0 to find the index to "<null>" in the list
                String val;
                for (int i = 0; i < valueSet.length; i++) {
                    val = String.valueOf(valueSet[i].getValue());
                    if(val.matches("[0\\.]+")) {
                        convertedVal = valueSet[i];
                        break;
                    }
                }
            }
        } // end if
        // Null when there is no constraint, the input is neither a String nor null, or nothing
        // matched.
        return convertedVal;
    } // end createValue()

} // end class AxxStringEnum
