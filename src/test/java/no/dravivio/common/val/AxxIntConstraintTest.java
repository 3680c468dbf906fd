/*
 * Tests integer constraints parsed from text. Elements are single values with an optional
 * "[label]", or ranges "a..b" with either bound left open, separated by "|", ";" or ",". A
 * constraint checks legality, names values, reports its min and max, prints itself sorted, makes
 * AxxInteger values and walks a ConstraintXmlWriter. The tests also cover the step and search
 * subclasses, AxxInteger conversions and the class's main.
 */
package no.dravivio.common.val;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.junit.Test;

public class AxxIntConstraintTest
{
    @Test
    public void constraintChecksNamesAndPrintsItsElements()
    {
        // 1 is a single value, 7 falls in 5..10, -3 in ..0 and 99 in 20..; 2 and 15 fall in the
        // gaps between elements.
        AxxIntConstraint con = AxxIntConstraint.create("1[one]|5..10|..0|20..", "d");
        for (long legal : new long[] {1, 7, -3, 99}) {
            assertTrue(legal + " legal", con.isLegal(legal));
        }
        assertFalse(con.isLegal(2));
        assertFalse(con.isLegal(15));
        assertEquals("one", con.getName(1));
        // Open bounds report the extremes of long.
        assertEquals(Long.MIN_VALUE, con.getMinValue());
        assertEquals(Long.MAX_VALUE, con.getMaxValue());
        // The max is the largest bound of any element, so 100 wins though 50 comes last.
        assertEquals(100L, AxxIntConstraint.create("1..100|50", null).getMaxValue());
        // Elements print sorted by lower bound with the open one first, and labels appear in
        // parentheses.
        assertEquals("..0|1(one)|5..10|20..", con.toString());
        assertEquals(1L, ((AxxInteger)con.createValue("one")).longValue());
        assertEquals(7L, ((AxxInteger)con.createValue(7)).longValue());

        AxxInteger one = new AxxInteger(1, con);
        assertEquals("one", one.toString());
        // A value made from the constraint alone starts at a legal value.
        AxxInteger start = new AxxInteger(con);
        assertTrue(con.isLegal(start.longValue()));
        AxxInteger moved = new AxxInteger(15);
        // The constraint does not allow 15, so attaching it moves the value to a legal one.
        moved.setConstraint(con);
        assertTrue(con.isLegal(moved.longValue()));
    }

    @Test
    public void parsingReadsHexLabelsAndOpenBoundsAndRejectsText()
    {
        // 0x1F is read as 31, and ";" and "," also separate elements.
        AxxIntConstraint con = AxxIntConstraint.create("0x1F;3..;..-2[neg], 7[seven]", null);
        assertEquals("..-2|3..|7(seven)|31", con.toString());
        // -5 lies in ..-2, but a label on a range is not kept, so getName gives null.
        assertNull("ranges carry no label", con.getName(-5));
        assertEquals(7L, ((AxxInteger)con.createValue("seven")).longValue());
        // No text gives a constraint that allows every long.
        assertTrue(AxxIntConstraint.create(null, null).isLegal(Long.MIN_VALUE));
        try {
            // A non-numeric element fails the whole parse.
            AxxIntConstraint.create("1|two", null);
            fail();
        }
        catch (NumberFormatException expected) {
        }
    }

    @Test
    public void elementsOutsideIntRangeKeepTheirOrder()
    {
        // 3000000000 and 4294967296 are both beyond int range, yet they must sort and bound as
        // longs.
        AxxIntConstraint con = AxxIntConstraint.create("0|4294967296|3000000000", null);
        assertEquals("0|3000000000|4294967296", con.toString());
        assertEquals(0L, con.getMinValue());
        assertEquals(4294967296L, con.getMaxValue());
        assertTrue(con.isLegal(4294967296L));
        // The comparison must come out positive even though Long.MAX_VALUE minus -1 overflows a
        // long.
        assertTrue(new AxxInteger(Long.MAX_VALUE).compareTo(new AxxInteger(-1)) > 0);
    }

    @Test
    public void legalStartIsTheDefaultElseTheFirstFiniteBound()
    {
        // With no default, the start is the first finite bound: 5 from "..5".
        assertEquals(5L, new AxxInteger(AxxIntConstraint.create("..5|10", null)).longValue());
        AxxIntConstraint con = AxxIntConstraint.create("5000000000|7", null);
        con.setDefaultValue(new AxxInteger(5000000000L));
        // A default set on the constraint is taken as the start, even beyond int range.
        assertEquals(5000000000L, new AxxInteger(con).longValue());
        AxxInteger legal = new AxxInteger(7);
        legal.setConstraint(con);
        assertEquals("a legal value is kept", 7L, legal.longValue());
    }

    @Test
    public void stepAndSearchConstraintsMakeTheirOwnValues()
    {
        AxxIntStepConstraint step = new AxxIntStepConstraint("test.int.step");
        // Step 3 within 1..10: by the checks below, 9 lies on the step, 1 does not, and 12 is out
        // of range.
        step.parseIntegerConstraint(step, "1..10", "3");
        assertTrue(step.isLegal(9));
        assertFalse("off the step", step.isLegal(1));
        assertFalse("out of range", step.isLegal(12));
        AxxValue stepValue = step.createValue(6);
        assertTrue(stepValue instanceof AxxStepInteger);
        assertSame(step, stepValue.getConstraint());

        AxxIntSearchConstraint search = new AxxIntSearchConstraint(null);
        // The static parse fills the search constraint; its container id is set before values are
        // made.
        AxxIntConstraint.parseIntegerConstraint(search, "3..9");
        search.setContainerId(new no.dravivio.common.config.ContId("c1"));
        AxxValue found = search.createValue(4);
        assertTrue(found instanceof AxxSearchInteger);
        assertSame(search, found.getConstraint());
        assertEquals(4L, ((AxxInteger)found).longValue());
    }

    @Test
    public void integerConversionAcceptsNumbersAndDigitsOnly()
    {
        AxxInteger base = new AxxInteger();
        assertEquals(new AxxInteger(12), base.createValue("12"));
        // A double loses its fraction: 3.9 becomes 3.
        assertEquals(new AxxInteger(3), base.createValue(3.9));
        assertNull(base.createValue(Boolean.TRUE));
        try {
            // Unlike constraint text, AxxInteger conversion rejects hex with
            // NumberFormatException.
            base.createValue("0x10");
            fail();
        }
        catch (NumberFormatException expected) {
        }
    }

    @Test
    public void mainPrintsTheConstraintAndItsXml() throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures main's printing; the finally block restores System.out even when main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            AxxIntConstraint.main(new String[0]);
        }
        finally {
            System.setOut(old);
        }
        // Carriage returns are stripped so the check holds on any platform's line separator.
        String out = buf.toString().replace("\r", "");
        assertTrue(out, out.startsWith("2\n<constraint name=\"test\">\n  <single value=\"2\"/>\n</constraint>"));
    }

    @Test
    public void xmlWriterWritesBoundsAndEscapedLabels()
    {
        StringWriter sw = new StringWriter();
        ConstraintXmlWriter writer = new ConstraintXmlWriter(sw, "a&b");
        AxxIntConstraint.create("1[<one>]|5..10", null).accept(writer);
        writer.close();
        // The name and labels are written escaped, as "&amp;", "&lt;" and "&gt;".
        assertEquals("<constraint name=\"a&amp;b\">\n  <single value=\"1\" label=\"&lt;one&gt;\"/>\n"
            + "  <range min=\"5\" max=\"10\"/>\n</constraint>\n", sw.toString().replace("\r", ""));
    }
}
