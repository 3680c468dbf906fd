package no.dravivio.common.val;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes a range constraint as XML: a constraint element carrying the given name, holding one
 * element a single value or range, with its bounds and label, e.g.
 * <pre>
 * &lt;constraint name="test"&gt;
 *   &lt;single value="1" label="one"/&gt;
 *   &lt;range min="5" max="10"/&gt;
 * &lt;/constraint&gt;
 * </pre>
 */
public class ConstraintXmlWriter implements IAxxValueConstraintVisitor
{
    private final PrintWriter out;
    private final String name;

    public ConstraintXmlWriter(Writer writer, String name)
    {
        this.out = new PrintWriter(writer);
        this.name = name;
    }

    public void visit(AxxIntConstraint con)
    {
        out.println("<constraint name=\"" + escape(name) + "\">");
        Iterator<AxxIntConstraint.IntConElt> i = con.getElements();
        while (i.hasNext()) {
            AxxIntConstraint.IntConElt elt = i.next();
            writeElement(elt instanceof AxxIntConstraint.Single, elt.min(), elt.max(), elt.getName());
        }
        out.println("</constraint>");
    }

    public void visit(AxxUInt64Constraint con)
    {
        out.println("<constraint name=\"" + escape(name) + "\">");
        for (AxxUInt64Constraint.UInt64ConElt elt : con.values) {
            writeElement(elt instanceof AxxUInt64Constraint.Single, elt.min(), elt.max(), elt.getName());
        }
        out.println("</constraint>");
    }

    /**
     * Flushes and closes the underlying writer.
     */
    public void close()
    {
        out.close();
    }

    private void writeElement(boolean single, Object min, Object max, String label)
    {
        if (single) {
            out.print("  <single value=\"" + min + "\"");
        }
        else {
            out.print("  <range min=\"" + min + "\" max=\"" + max + "\"");
        }
        if (label != null) {
            out.print(" label=\"" + escape(label) + "\"");
        }
        out.println("/>");
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
