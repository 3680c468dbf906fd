/*
 * Holds the set of legal long values for an integer field as an ordered collection of single
 * values and inclusive ranges, each optionally named. Elements come either from addValue and
 * addRange or from parseIntegerConstraint, which splits a text such as "0..9|12[twelve]" into
 * them. Membership checks, bound queries, name lookups and default selection all walk the same
 * sorted set, while the name map serves only lookups by name. An empty set means every value is
 * legal.
 */
package no.dravivio.common.val;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class AxxIntConstraint extends AxxValueConstraint
{
    static final long serialVersionUID = -1294745810308984550L;
    
    /**
     * Kept sorted by IntConElt.compareTo (min, then max), so iteration runs from the lowest lower
     * bound; two elements with equal min and max count as one, and the second add is dropped.
     */
    protected SortedSet<IntConElt> values = new TreeSet<IntConElt>();
    /**
     * Maps element names to elements for createValue and getNames; a later element with the same
     * name replaces the earlier entry.
     */
    private Map<String, IntConElt> names = new HashMap<String, IntConElt>();
    public static final long MAX = Long.MAX_VALUE;
    public static final long MIN = Long.MIN_VALUE;

    public AxxIntConstraint(String cid)
    {
        super(cid);
    }
    
    public AxxIntConstraint()
    {
    }
    
    /**
     * @param constraintString
     * @param description
     * 
     * @return AxxIntConstraint
     */
    public static AxxIntConstraint create(String constraintString, String description)
    {
    	AxxIntConstraint cons = null;
    	// A null constraint text yields an empty constraint, which isLegal treats as allowing
    	// every value.
    	if (constraintString != null)
    	{
    		cons = parseIntegerConstraint(constraintString);
    	}
    	else //All legal
    	{
    		cons = new AxxIntConstraint();
    	}
    	cons.setDescription(description);
    	return cons;
    }
    
    
    public void addValue(long val)
    {
        addValue(val, null);
    }
    
    public void addValue(long val, String name)
    {
        Single single = new Single(val);
        // The name is stored and mapped even when the set already holds an equal element and
        // ignores this new one.
        if (name != null) {
        	single.setName(name);
        	names.put(name, single);
        }
        values.add(single);
    }
    
    public String getName(long value)
    {
    	String name = null;
    	// Returns the name of the first matching element in sort order, so where elements overlap,
    	// the one with the lower minimum wins; null if none matches or the match has no name.
    	for (IntConElt elt : values) {
    		if (elt.matches(value)) {
    			name = elt.getName();
    			break;
    		}
    	}
    	return name;
    }
    
    public boolean isLegal(int val)
    {
        return isLegal((long)val);
    }
    
    @Override
    public AxxValue createValue(Object defaultValue)
    {
        AxxInteger value = new AxxInteger(this);
        if (defaultValue != null) {
            // A default is first tried as an element name: for "12[twelve]" the default "twelve"
            // sets 12, and a named range gives its start. Anything that is not a name must be a
            // Number, or the cast throws ClassCastException.
            IntConElt elt = names.get(defaultValue);
            if (elt != null) {
            	value.setValue(elt.min());
            }
            else {
            	value.setValue((Number)defaultValue);
            }
        }
        return value;
    }
    
    public boolean isLegal(long val)
    {
        // Starts true only when there are no elements, so an empty constraint accepts every value;
        // otherwise the loop must find a matching element.
        boolean legal = values.size() == 0;
        Iterator<IntConElt> i = values.iterator();
        while (i.hasNext()) {
            IntConElt elt = i.next();
            if (elt.matches(val)) {
                legal = true;
                break;
            }
        }
        return legal;
    }
    
    /**
     * The argument is ignored here; AxxIntStepConstraint overrides this to keep an already legal
     * value and align to its step.
     */
    long getLegalValue(long value)
    {
        return getLegalValue();
    }
    
    
    
    /**
     * Uses the default value when set. Otherwise it takes the first element that gives a finite
     * value: a single's value, else a range's start, else its end. For "..5|10" the first element
     * is ..5, so 5 is chosen. A range open at both ends is skipped, and an empty set gives 0.
     */
    long getLegalValue()
    {
        long legal = 0;
        AxxInteger def = (AxxInteger)getDefaultValue();
        if (def == null) {
            Iterator<IntConElt> i = values.iterator();
            while (i.hasNext()) {
                IntConElt elt = i.next();
                if (elt instanceof Single) {
                    legal = ((Single)elt).val;
                    break;
                }
                Range r = (Range)elt;
                if (r.start != Long.MIN_VALUE) {
                    legal = r.start;
                    break;
                }
                if (r.end != Long.MAX_VALUE) {
                    legal = r.end;
                    break;
                }
            }
        }
        else {
            legal = def.longValue();
        }
        return legal;
    }
    

    public void addRange(long start, long end)
    {
        addRange(start, end, null);
    }
    
    public void addRange(long start, long end, String name)
    {
        Range range = new Range(start, end);
        if (name != null) {
        	range.setName(name);
        	names.put(name, range);
        }
        values.add(range);
    }
    
    public Iterator<IntConElt> getElements()
    {
        return values.iterator();
    }

    public long getMinValue()
    {
        // The first element has the smallest minimum under the set ordering, so its min is the
        // overall lower bound; an empty set reports Long.MIN_VALUE.
        long result = Long.MIN_VALUE;

        if (!values.isEmpty())
        {
            IntConElt first = values.first();

            if (first != null)
                result = first.min();
        }

        return result;
    }

    public long getMaxValue()
    {
        long result = Long.MAX_VALUE;

        if (!values.isEmpty())
        {
            IntConElt last = values.last();

            if (last != null)
                result = last.max();
            // The last element only has the largest minimum, so every element's max is checked:
            // for "0..100|5" the last element is 5, but the result is 100.
            for (IntConElt elt : values)
                result = Math.max(result, elt.max());
        }

        return result;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        Iterator<IntConElt> i = values.iterator();
        while (i.hasNext()) {
            IntConElt item = i.next();
            sb.append(item);
            // Elements are joined with "|", one of the separators the parser splits on.
            if (i.hasNext()) {
                sb.append("|");
            }
        }
        return sb.toString();
    }
    
 
    public void accept(IAxxValueConstraintVisitor visitor)
    {
        visitor.visit(this);
    }




    /**
     * Sort key is (min, max): the single 5 sorts as (5,5) and the range 0..9 as (0,9), so the
     * range comes first.
     */
    public abstract class IntConElt implements Comparable<IntConElt>, Serializable
    {
        static final long serialVersionUID = -7420215754047804976L;

		public abstract boolean matches(long val);
        public abstract long min();
        public abstract long max();
        protected String name;
        
        public final int compareTo(IntConElt e)
        {
            int result = Long.compare(min(), e.min());
            if (result == 0) {
                result = Long.compare(max(), e.max());
            }
            return result;
        }
        
        public String getName()
        {
        	return name;
        }
        
        public void setName(String name)
        {
        	this.name = name;
        }
        
    }

    public final class Single extends IntConElt
    {
    	static final long serialVersionUID = 8449185392486145686L;
		private final long val;

        public Single(long val)
        {
            this.val = val;
        }

        public boolean matches(long val)
        {
            return this.val == val;
        }

        public String toString()
        {
            String str = String.valueOf(val);
            // A name is shown in parentheses after the number, e.g. "12(twelve)".
            if (name != null) {
            	str += "(" + name + ")";
            }
            
            return str;
        }
        
        public long min()
        {
            return val;
        }

        public long max()
        {
            return val;
        }
    }

    public final class Range extends IntConElt
    {
        static final long serialVersionUID = -5598158851787829271L;
		private final long start;
        private final long end;

        public Range(long start, long end)
        {
            this.start = start;
            this.end = end;
        }

        public boolean matches(long val)
        {
            return start <= val && val <= end;
        }
        
        public long min()
        {
            return start;
        }

        public long max()
        {
            return end;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            // Unbounded ends are left out, so a range from Long.MIN_VALUE to 5 prints as "..5" and
            // one open at both ends prints ".."; the name is not printed.
            if (start != Long.MIN_VALUE) {
                sb.append(start);
            }
            sb.append("..");
            if (end != Long.MAX_VALUE) {
                sb.append(end);
            }
            return sb.toString();
        }
    }

    public final static AxxIntConstraint parseIntegerConstraint(String str) throws NumberFormatException
    {
        AxxIntConstraint con = new AxxIntConstraint();
        parseIntegerConstraint(con, str);
        return con;
    }

    /**
     * Only a leading "0x" switches to base 16, e.g. "0x1F" gives 31; any other text goes to
     * Long.parseLong and throws NumberFormatException if it is not a decimal long.
     */
    private final static long parseLong(String value)
    {
        // See if we have a hex value
        if (value.startsWith("0x"))
            return Long.parseLong(value.trim().substring(2), 16);

        return Long.parseLong(value);
    }

    public static void parseIntegerConstraint(AxxIntConstraint con, String str) throws NumberFormatException
    {
        boolean isRange;

        // Each token split on |, comma, semicolon, CR or LF becomes one element; StringTokenizer
        // never returns empty tokens.
        StringTokenizer st = new StringTokenizer(str, "|,;\n\r");

        while (st.hasMoreTokens())
        {
            String elt = st.nextToken();
            elt = elt.trim();
            int openPar = elt.indexOf('[');
            int closePar = elt.indexOf(']');
            String name = null;
            // A bracketed suffix names the element: "12[twelve]" gives the value 12 named twelve.
            // Both brackets must be present, or the text is parsed as it stands.
            if (openPar != -1 && closePar != -1)
            {
            	name = elt.substring(openPar + 1, closePar);
            	elt = elt.substring(0, openPar).trim();
            }
            
            // Any dot marks a range, so "3..7", "..5" and "3.." all take the range path.
            isRange = elt.indexOf('.') != -1;

            if (!isRange)
            {
                long n1 = parseLong(elt);
                con.addValue(n1, name);
            }
            else
            {
                String del = ".";
                // Delimiters come back as tokens, so "3..7" yields "3", ".", ".", "7", and "..5"
                // starts with a "." token.
                StringTokenizer exp = new StringTokenizer(elt, del, true);
                String s = exp.nextToken();

                if (s.indexOf(del) != -1)
                {
                    // Range without lower bound, e.g. "..5"
                    long n1 = Long.MIN_VALUE;
                    // Skips the remaining dots to reach the upper bound.
                    s = skipToNonDelim(exp, del);
                    long n2 = parseLong(s);
                    con.addRange(n1, n2);
                }
                else
                {
                    long n1 = parseLong(s);
                    long n2;

                    try
                    {
                        // For "3.." the tokens run out and throw NoSuchElementException, which
                        // sets the upper bound to Long.MAX_VALUE.
                        s = skipToNonDelim(exp, del);
                        n2 = parseLong(s);
                    }
                    catch (NoSuchElementException nsee)
                    {
                        n2 = Long.MAX_VALUE;
                    }

                    con.addRange(n1, n2);
                }
            }
        }
    }

    /**
     * Returns the next token that is not a delimiter; throws NoSuchElementException if the
     * tokenizer runs out first.
     */
    private final static String skipToNonDelim(StringTokenizer st, String delim) throws NoSuchElementException
    {
        String s;

        do
        {
            s = st.nextToken();
        }
        while (delim.indexOf(s) != -1);

        return s;
    }

    /**
     * Parses a sample constraint and prints its text form, then writes it through
     * ConstraintXmlWriter as a visitor and prints the XML collected in the StringWriter.
     */
    public static void main(String[] args) throws Exception
    {
        String s = "2";
        AxxIntConstraint con = AxxIntConstraint.parseIntegerConstraint(s);
        System.out.println(con);

        StringWriter sw = new StringWriter();
        ConstraintXmlWriter writer = new ConstraintXmlWriter(sw, "test"); 
        writer.visit(con);
        writer.close();
        System.out.println(sw.getBuffer());
    }

	/**
	 * Returns the map's key view, so it reflects names added later, and removing a name from it
	 * removes the mapping.
	 */
	public Set<String> getNames() {
		return names.keySet();
	}
}
