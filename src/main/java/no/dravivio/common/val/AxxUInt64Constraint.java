/*
 * Describes the allowed unsigned 64-bit values as a sorted set of single values and inclusive
 * ranges, with a name lookup for elements added with a name. parseUInt64Constraint turns text such
 * as "1|5..9|20.." into elements, and isUInt64 scans the same syntax to tell whether a bound
 * passes Long.MAX_VALUE. isLegal, getMinValue and getMaxValue read the set. When no default value
 * is set, getLegalValue picks the starting value for new AxxUInt64 objects.
 */
package no.dravivio.common.val;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class AxxUInt64Constraint extends AxxValueConstraint {

    /**
     * Ordered by compareTo, lower bound then upper bound, so an element with the same bounds as
     * one already present is not added. A Single 5 and a Range 5..5 count as equal.
     */
    protected SortedSet<UInt64ConElt> values = new TreeSet<UInt64ConElt>();
    /**
     * Maps names to elements. A repeated name replaces the earlier mapping, while both elements
     * stay in values.
     */
    private Map<String, UInt64ConElt> names = new HashMap<String, UInt64ConElt>();
    
    /**
     * The largest unsigned 64-bit value, 2^64 - 1. It is used as the open end of ranges such as
     * "7..".
     */
    public static final BigInteger MAX = new BigInteger("18446744073709551615");
    public static final BigInteger MIN = BigInteger.ZERO;
    
    /** The serial version unique id */
    private static final long serialVersionUID = -4262562774075353812L;

    public AxxUInt64Constraint(String cid) {
        super(cid);
    }

    public AxxUInt64Constraint() {
    }

    @Override
    public void accept(IAxxValueConstraintVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public AxxValue createValue(Object defaultValue) {
        AxxUInt64 value = new AxxUInt64(this);
        if(defaultValue != null) {
            // A default that is a known name gives that element's lower bound. Any other default
            // is cast to Number and parsed through its text.
            UInt64ConElt elt = names.get(defaultValue);
            if(elt != null) {
                value.setValue(elt.min());
            } else {
                value.setValue((Number)defaultValue);
            }
        }
        return value;
    }

    
    /**
     * Returns the default value when one is set, otherwise walks the elements in sorted order. A
     * Single gives its value. A Range gives its start unless that start is the MIN object itself,
     * and then its end unless that end is the MAX object. For example "..100" parses to MIN..100
     * and yields 100, while "7.." yields 7. When nothing qualifies the result is zero.
     */
    BigInteger getLegalValue(){
        BigInteger legal = BigInteger.ZERO; // The default value
        AxxUInt64 def = (AxxUInt64)getDefaultValue();
        if( def == null ) {
            // No default value, try iterate on constraint
            Iterator<UInt64ConElt> i = values.iterator();
            while(i.hasNext()) {
                UInt64ConElt elt = i.next();
                if(elt instanceof Single) {
                    legal = ((Single)elt).val;
                    break;
                } else {
                    Range r = (Range)elt; 
                    if( r.start != MIN ) {
                        legal = r.start;
                        break;
                    }
                    if( r.end != MAX ) {
                        legal = r.end;
                        break;
                    }
                }
            } // end while
            
        } else {
            legal = def.value();
        } /// end if
        
        return legal;
    } 
    
    
    public static BigInteger parseUInt64( String value ) {
        // Only a lowercase "0x" prefix selects base 16. The prefix is tested before trimming, so
        // text with leading spaces goes to the decimal parser.
        if (value.startsWith("0x"))
            return new BigInteger(value.trim().substring(2), 16);
        return new BigInteger(value);
    } 

    
    /**
     * Used with a tokenizer that returns each "." as its own token. It skips those tokens and
     * returns the next number, or throws NoSuchElementException when none is left.
     */
    private static final String skipToNonDelim(StringTokenizer st, String delim) throws NoSuchElementException {
        String s;
        do {
            s = st.nextToken();
        } while (delim.indexOf(s) != -1);
        return s;
    } // end skipToNonDelim()
   
   
    /**
     * True when the largest value of any element exceeds Long.MAX_VALUE. For example,
     * "0..9223372036854775808" gives true.
     */
    public static boolean isUInt64(String str) throws NumberFormatException {
        StringTokenizer st = new StringTokenizer(str, "|,;\n\r");
        BigInteger value = BigInteger.ZERO;
        while (st.hasMoreTokens()) {
            String elt = st.nextToken();
            elt = elt.trim();
            int openPar = elt.indexOf('[');
            int closePar = elt.indexOf(']');
            String name = null;
            // check if name or description);
            if (openPar != -1 && closePar != -1) {
                name = elt.substring(openPar + 1, closePar);
                elt = elt.substring(0, openPar).trim();
            } // end if

            // Any dot marks a range and runs of dots collapse, so "1.5" and "1...5" both read as
            // 1..5. For a range only the part after the dots is compared, and an open end such as
            // "10.." adds zero.
            boolean isRange = elt.indexOf('.') != -1;
            if (!isRange) {
                value = value.max(parseUInt64( elt ));
                continue;
            }
            String del = ".";
            StringTokenizer exp = new StringTokenizer(elt, del, true);
            String s = exp.nextToken();
            if (s.indexOf(del) != -1) {
                s = skipToNonDelim( exp, del );
                value = value.max(parseUInt64( s ));
                continue;
            }

            try {
                s = skipToNonDelim( exp, del );
                value = value.max(parseUInt64( s ));
            } catch (NoSuchElementException nsee) {
                value = value.max(BigInteger.ZERO);
            }
        }
        // compareTo returns 1 only when value is greater, so a value equal to Long.MAX_VALUE gives
        // false.
        if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) >= 1) {
            return true;
        }
        return false;
    } // end isUInt64()

    
    /**
     * The first element in the sorted set has the smallest lower bound. An empty set gives MIN.
     */
    public BigInteger getMinValue() {
        BigInteger result = MIN;
        if( values.isEmpty() == false ) {
            UInt64ConElt first = values.first();
            if( first != null ) {
                result =  first.min();
            }
        } // end if
        return result;
    } // end getMinValue()

    
    public BigInteger getMaxValue() {
        BigInteger result = MAX;
        if( values.isEmpty() == false ) {
            // The last element has the largest min, but another element may reach further. For
            // example, 0..100 and 5 give 100.
            UInt64ConElt last = values.last();
            if( last != null ) {
                result = last.max();
            }
            for( UInt64ConElt elt : values ) {
                result = result.max(elt.max());
            }
        } // end if
        return result;
    } // end getMaxValue()
    
    
    /**
     * Returns the live key view of the name map, not a copy.
     */
    public Set<String> getNames() {
        return names.keySet();
    } // end getNames()
    
    
    /**
     * An empty set accepts every value. Otherwise the value must match at least one element, and
     * range bounds are inclusive.
     */
    public boolean isLegal(BigInteger value) {
        boolean legal = false;
        if (values.size() == 0)
            legal = true;
        
        Iterator<UInt64ConElt> i = values.iterator();
        while(i.hasNext()) {
            UInt64ConElt elt = i.next();
            if (elt.matches(value)){
               legal = true;
               break;
            } // end if
        } // end while
        
        return legal;
        
    } // end isLegal()
    
    
    @Override
    public String toString() {
        // Joins the elements in sorted order with "|". A named Single prints as "12(name)", and a
        // Range prints as "3..8" without its name.
        StringBuffer sb = new StringBuffer();
        Iterator<UInt64ConElt> i = values.iterator();
        while( i.hasNext() ) {
            UInt64ConElt item = i.next();
            sb.append(item);
            if( i.hasNext() ) sb.append("|");
        } // end while
        return sb.toString();
    } // end toString()


    public void addRange(BigInteger start, BigInteger end){
        addRange(start,end,null);
    }

    public void addRange(BigInteger start, BigInteger end, String name){
        Range range = new Range(start,end);
        if(name != null) {
            range.setName(name);
            names.put(name,range);
        }
        values.add(range);
    }

    public void addValue(BigInteger value){
        addValue(value, null);
    }
    public void addValue(BigInteger value, String name){
        Single single = new Single(value);
        if(name != null) {
            single.setName(name);
            names.put(name,single);
        }
        values.add(single);
    }
    
    
    public static void parseUInt64Constraint(AxxUInt64Constraint con, String str) 
                    throws NumberFormatException {
        // Elements are split on |, comma, semicolon and line breaks, and an optional "[name]"
        // suffix is cut off first. The name is kept only for single values; ranges are added
        // without it.
        StringTokenizer st = new StringTokenizer(str, "|,;\n\r");
        while (st.hasMoreTokens()) {
            String elt = st.nextToken();
            elt = elt.trim();
            int openPar = elt.indexOf('[');
            int closePar = elt.indexOf(']');
            String name = null;
            // check if name or description);
            if (openPar != -1 && closePar != -1) {
                name = elt.substring(openPar + 1, closePar);
                elt = elt.substring(0, openPar).trim();
            } // end if

            boolean isRange = elt.indexOf('.') != -1;
            if (!isRange) {
                BigInteger n1 = parseUInt64(elt);
                con.addValue(n1,name);
                continue;
            }
            String del = ".";
            StringTokenizer exp = new StringTokenizer(elt, del, true);
            String s = exp.nextToken();
            // A leading dot means an open start, so "..100" becomes MIN..100.
            if (s.indexOf(del) != -1) {
                BigInteger n1 = MIN;
                s = skipToNonDelim( exp, del );
                con.addRange(n1, parseUInt64(s));
                continue;
            }
            BigInteger n1 = parseUInt64(s);

            BigInteger n2;
            try {
                s = skipToNonDelim( exp, del );
                n2 = parseUInt64(s);
            } catch (NoSuchElementException nsee) {
                n2 = MAX;
            }
            con.addRange(n1, n2);
        }
    } // end parseUInt64Constraint()

    /**
     * Inner rather than static, so every element keeps a reference to its enclosing constraint,
     * and serializing an element also serializes that constraint.
     */
    public abstract class UInt64ConElt implements Comparable<UInt64ConElt>, Serializable {

    	/** The serial version unique id */
    	private static final long serialVersionUID = 6188314701795250496L;
    	
        public abstract boolean matches(BigInteger v);

        public abstract BigInteger min();

        public abstract BigInteger max();

        protected String name;

        /**
         * Orders by lower bound, then by upper bound. The values set uses this ordering both for
         * sorting and for dropping duplicates.
         */
        public final int compareTo(UInt64ConElt e) {
            int result = this.min().compareTo(e.min());
            if (result == 0)
                result = this.max().compareTo(e.max());
            return result;
        } // end compareTo()

        public String getName() {
            return this.name;
        } // end getName()

        public void setName(String name) {
            this.name = name;
        } // end setName()
    } // end class UInt64ConElt
    
    public final class Single extends UInt64ConElt {

    	private static final long serialVersionUID = 4519405762569608228L;
        public Single(BigInteger val) {
            super();
            this.val= val;
        }

        @Override
        public boolean matches(BigInteger val) {
            return this.val.compareTo(val) == 0;
        }

        @Override
        public String toString() {
            String str = val.toString();
            if (name != null) {
              str += "(" + name + ")";   
            }
            return str;
        }

        @Override
        public BigInteger min() {
            return val;
        }

        @Override
        public BigInteger max() {
            return val;
        }

        private final BigInteger val;

    } // end class Single
    
    
    public final class Range extends UInt64ConElt {

        /** The serial version unique id */
        private static final long serialVersionUID = -4954242569251205829L;
        
        /**
         * The bounds are not checked for order, so a range whose start exceeds its end matches no
         * value.
         */
        public Range(BigInteger start, BigInteger end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean matches(BigInteger val) {
            return val.compareTo(start) >= 0 && val.compareTo(end) <= 0;
        }

        @Override
        public BigInteger min() {
            return start;
        }

        @Override
        public BigInteger max() {
            return end;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(start.toString());
            sb.append("..");
            sb.append(end.toString());
            return sb.toString();
        }

        private final BigInteger start;
        private final BigInteger end;
    }
} // end class AxxUInt64Constraint
