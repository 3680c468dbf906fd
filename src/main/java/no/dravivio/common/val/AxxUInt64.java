/*
 * Holds an unsigned 64-bit value as a BigInteger and converts numbers and strings into it, with
 * hexadecimal text accepted through the constraint's parser. Constructors that receive a
 * constraint, or find one by id, start from that constraint's legal value, and the others take the
 * value given. getValue hands out a cached reference that each setter clears, so the next call
 * fills it again from the current value.
 */
package no.dravivio.common.val;

import java.math.BigInteger;

import no.dravivio.common.Convertable;

public class AxxUInt64 extends AxxValue implements Convertable {
    
    /** The serial version unique id */
    static final long serialVersionUID = 4311010571442992834L;
    private BigInteger value;
    /**
     * Transient cache for getValue. It is null after deserialization and after every setter, and
     * is filled again from value on the next call.
     */
    private transient BigInteger ovalue;   


    public AxxUInt64(){
        this(BigInteger.ZERO);
    }
    
    public AxxUInt64(String cid)
    {
        super(cid);
        // If no constraint is found for the id, value stays null rather than zero.
        AxxUInt64Constraint uint64Constraint = (AxxUInt64Constraint)getConstraint();
        if( uint64Constraint != null ) {
            value = uint64Constraint.getLegalValue();
        }
    };

    public AxxUInt64(BigInteger value, String cid){
        super(cid);
        setValue(value);
    };

    public AxxUInt64(BigInteger value,AxxUInt64Constraint constraint){
        super(constraint);
        setValue(value);
    };

    public AxxUInt64(BigInteger  value)       { 
        this(value, (String)null);
    };

    public AxxUInt64(AxxUInt64Constraint constraint){
        super(constraint);
        this.value = constraint.getLegalValue();
    };

    @Override
    public Object getValue(){
        if(ovalue == null){
            ovalue = value;
        }
        return ovalue;
    };
    
    @Override
    public void setValue(String valuestring){
        value = AxxUInt64Constraint.parseUInt64(valuestring);
        ovalue = null;
    };

    public void setValue(BigInteger  value){
        this.value = value;
        ovalue = null;
    };

    public void setValue(Number value){
        // The number is parsed through its decimal text, so a fractional value such as 1.5 throws
        // NumberFormatException.
        this.value = AxxUInt64Constraint.parseUInt64(value.toString());
        ovalue = null;
    };

    /** {@inheritDoc}  */
    public Object createValue(Object value) {
        // Unparsable text gives null, as does an argument that is neither a Number nor a String.
        // The new value carries no constraint id.
        try {
            if(value instanceof Number) {
                return new AxxUInt64(AxxUInt64Constraint.parseUInt64(((Number)value).toString()));
            } else if(value instanceof String) {
                return new AxxUInt64(AxxUInt64Constraint.parseUInt64(((String)value)));
            }
        } catch(NumberFormatException nfe) {
        } // end try/catch
        return null;
    } // end createValue()
    
    public BigInteger value(){
        return value;
    };

} // end class AxxUInt64
