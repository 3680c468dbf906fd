package no.dravivio.common.val;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/** 
 * Constraint used when the value of an attribute is an enumeration of strings.
 */

public 
class AxxStringEnumConstraint extends AxxValueConstraint {

    /** The serial version unique id */
    static final long serialVersionUID = 4924961455661488360L;

    /** The default label set */
    public static final String UNKNOWN_LABEL = "<Unknown>"; 
    /**
     * Orders entries by value string. TreeSet treats entries with equal values as duplicates, and
     * a null value throws NullPointerException on add.
     */
    private static class EntryComparator 
                    implements Comparator, Serializable {
        static final long serialVersionUID = 9155198736626117917L;
        public int compare(Object o1, Object o2) {
            return ((StringEnumEntry)o1).value.compareTo(((StringEnumEntry)o2).value);
        }
    };
    
    /**
     * Raw type. setEntries may swap in any collection, but every element must be a StringEnumEntry
     * because of the casts.
     */
    private Collection entries = new TreeSet<StringEnumEntry>(new EntryComparator());
    /**
     * Transient cache, rebuilt lazily after deserialization. addValue and removeValue clear it.
     */
    private transient AxxStringEnum[] valueSet = null;
    
   
    
    public AxxStringEnumConstraint(){
        super();
    } // end AxxStringEnumConstraint()
    
    public AxxStringEnumConstraint(String constraintId){
        super(constraintId);
    } // end AxxStringEnumConstraint()
    
    /**
     * Stores the caller's collection itself, so later changes to it show through.
     */
    protected void setEntries(Collection entries){
        this.entries = entries;
    }
    
    /** 
     * Method to create a AxxStringEnumConstraint. A string
     * representation of the constraint can be passed with value.
     * 
     * @param constraintString The constraint on string presentation.
     * <br>An example:
     * <pre>Locke(locke)|Kate(kate)|Jack(jack)</pre>
     * The value between parenthesis are not mantadory. 
     */
    public static AxxStringEnumConstraint create( String constraintString, String description ) {
        AxxStringEnumConstraint cons = new AxxStringEnumConstraint();
        cons.setDescription(description);
        // StringTokenizer skips empty tokens, so "a||b" yields two elements.
        StringTokenizer st = new StringTokenizer(constraintString, "|");
        String label;
        // An element without parentheses uses its label as its value.
        String val = "";
        String descr;
        while( st.hasMoreTokens() ) {
            String element = st.nextToken();
            label = element;
            descr = null;
            int vsidx = element.indexOf('(');
            int veidx = element.indexOf(')');
            int dsidx = element.indexOf('[');
            int deidx = element.indexOf(']');
            // Example: "Kate(kate)[Main]" gives label "Kate", value "kate" and description "Main".
            // Labels are not trimmed.
            if( vsidx != -1 && veidx != -1 ) {
                val = element.substring(vsidx+1, veidx);
                label = element.substring(0, vsidx);
            } // end if
            if( dsidx != -1 && deidx != -1 ) {
                descr = element.substring(dsidx+1, deidx);
                // The label is cut at '[' only when there is no '('.
                if( vsidx == -1) {
                    label = element.substring(0, dsidx);
                }
            } // end if
            if( vsidx == -1 || veidx == -1 ) {
                val = label;
            } // end if
            
            cons.addValue(val, label, descr);
        } // end while
        
        return cons;
    } // end create()
   
    
    /**
     * Returns the cached array itself, so callers share it. Each element is bound to this
     * constraint.
     */
    public AxxStringEnum[] getAxxValueSet() {
        if( valueSet == null ) {
            // The local array is published to the field only once it is fully populated.
            AxxStringEnum[] valueSet = new AxxStringEnum[entries.size()];
            int j = 0;
            Iterator i = entries.iterator();
            while( i.hasNext() ) {
                StringEnumEntry item = (StringEnumEntry)i.next();
                valueSet[j++] = new AxxStringEnum(item.value, this);
            }
            this.valueSet = valueSet;
        }
        return valueSet;
    } // end getValueSet()
    
    /** 
     * Check if enum item is enabled. More specifically this means 
     * the item is not deleted from consraint but flagged as not 
     * available. Typically an enum will list all of its history regarding
     * to value set. Dissallowed choices is used to indicate that the item
     * are believed to be deleted from the data layer but it is maintained
     * here as constraint (value set) to safely process items with this
     * value from date and older.. An example on how this could be used
     * is enum with menu labels for a specific user interface language
     * versus enum with 'id' so that all languages could be maintained
     * and only selectable languages for this specific user is shown.
     * @param value The value to check for.
     * @throws IllegalArgumentException if value arg is not found.
     */
    public boolean isEnabled( String value ) throws IllegalArgumentException {
        // getEntry throws IllegalArgumentException when the value is unknown.
        StringEnumEntry item = getEntry(value);
        return item.enabled;
    } // end isEnabled()
    
    
    /** 
     * Set enum item enabled or disabled. More specifically this means 
     * the item is not deleted from consraint but flagged as not 
     * available. Typically an enum will list all of its history regarding
     * to value set. Dissallowed choices is used to indicate that the item
     * are believed to be deleted from the data layer but it is maintained
     * here as constraint (value set) to safely process items with this
     * value from date and older. 
     * @param value The value of the item to enable or disable.
     * @param enabled If false the item matching the value
     * is disabled.
     * @throws IllegalArgumentException if value not found.
     */
    public void setEnabled( String value, boolean enabled ) throws IllegalArgumentException {
        StringEnumEntry item = getEntry(value);
        // Changes the entry in place. The cached value set holds values only, so it needs no
        // reset.
        item.enabled = enabled;
    } // end setEnabled()
    
    
    /**
     * Give the string representation of the constraint.
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        // Example: "id:Enum( Jack(jack), Kate(kate) )[ default=kate ]". Entries appear in value
        // order.
        sb.append(getConstraintId()).append(":Enum( ");
        AxxStringEnum[] vs = getAxxValueSet();
        for( int i = 0; i < vs.length; i++ ) {
            AxxStringEnum obj = vs[i];
            sb.append(obj.getLabel()).append("(");
            sb.append(obj.value()).append(")");
            if( i+1 < vs.length ) {
                sb.append(", ");
            } // end if
        } // end for
            sb.append( " )" );
        AxxStringEnum defaultVal = (AxxStringEnum)getDefaultValue();
        if( defaultVal != null ) {
            sb.append( "[ default=").append(defaultVal.value());
            sb.append(" ]");
        } // end if
        return sb.toString();
    } // end toString()
    
    /**
     * Add a value to this constraint with matching label.
     */
    public void addValue(String value, String label, String description){
        // With the default TreeSet, adding an existing value keeps the old entry's label and
        // description.
        entries.add(new StringEnumEntry(value, label, description, true));
        valueSet = null;
    } // addValue()
    

    public void removeValue(String value){
        // getEntry throws IllegalArgumentException when the value is absent rather than returning
        // null.
        StringEnumEntry entry = getEntry(value);
        if(entry != null) {
            entries.remove(entry);
            valueSet = null;
        }
    } // end removeValue()
    
    /**
     * Get the label of the value set, UNKNOWN_LABEL if this is an invalid value.
     */
    public String getLabel(String value){
        String label;
        try {
            // An unknown or null value gives UNKNOWN_LABEL.
            StringEnumEntry item = getEntry(value);
            label = item.label;
        } catch(IllegalArgumentException iae ) {
            label = UNKNOWN_LABEL;
        } // end try/catch
        return label;
    } // end getLabel()
    
    /**
     * Get the string value for a particular label.
     *
     * @param label The label to get the value for.
     * @return The string value of a given label, or an empty string if label not found.
     */
    public String getValue( String label ) throws IllegalArgumentException {
        String result = "";
        try {
            Iterator i = entries.iterator();
            while( i.hasNext() ) {
                StringEnumEntry item = (StringEnumEntry)i.next();
                // Linear scan in value order, so the first entry with this label wins. Returns ""
                // when none matches.
                if( item.label.equals(label) ) {
                    result = item.value;
                    break;
                }  
            } // end while
        } catch( IllegalArgumentException iae ) {
            result = UNKNOWN_LABEL;
        }
        
        return result;
    } // end getValue()

    
    /** 
     * Creates a value with this constraint id and container id.
     * If a string value is given it is set as the value. 
     * {@inheritDoc}
     */
    @Override
    public AxxValue createValue(Object value) {
        // The constructor presets the default or the first value. A String argument then overrides
        // it without being checked against the set, and other types are ignored.
        AxxStringEnum stringEnum = new AxxStringEnum(getConstraintId(), getContainerId());
        if(value != null && value instanceof String) {
            stringEnum.setValue((String)value);
        }
        return stringEnum;
    } // end createValue()
    
    /**
     * Get all labels available for this enumeration.
     */
    public String[] getLabels() {
        // Labels come out in value order, not insertion order.
        String[] labels = new String[entries.size()];
        int j = 0;
        Iterator i = entries.iterator();
        while( i.hasNext() ) {
            StringEnumEntry item = (StringEnumEntry)i.next();
            labels[j++] = item.label;
        }
        return labels;
    } // end getLabels()
    
    
    public String getDescription(String value) {
        // Throws IllegalArgumentException for an unknown value.
        StringEnumEntry item = getEntry(value);
        return item.description;
    } // end getDescription()
    
    
    private final StringEnumEntry getEntry(String value)
            throws IllegalArgumentException {
        Iterator i = entries.iterator();
        while( i.hasNext() ) {
            StringEnumEntry item = (StringEnumEntry)i.next();
            // Linear scan. A null value never matches and ends in the exception.
            if( item.value.equals(value) ) {
                return item;
            }
        }
        throw new IllegalArgumentException(getConstraintId() + ": The enum item with value " + value + " not found in constraint");
    }
    
    /**
     * Value, label and description are fixed. Only the enabled flag changes.
     */
    private static final class StringEnumEntry implements Serializable {
    	
    	/** The serial version unique id */
        static final long serialVersionUID = 3742977571785361693L;

        final String value;
        final String label;
        final String description;
        boolean enabled;
        
        StringEnumEntry(String value, String label, String description, 
                            boolean enabled){
                this.value = value;
                this.label = label;
                this.description = description;
                this.enabled = enabled;
        } // end StringEnumEntry()
    } // end class StringEnumEntry 

    /**
     * Intentionally empty.
     */
    @Override
    public void accept(IAxxValueConstraintVisitor visitor) {
        // Enum constraints are not visited
    }

} // end class AxxStringEnumConstraint
