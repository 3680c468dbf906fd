/*
 * Tests unsigned 64-bit constraints and values held as BigInteger. It covers parsing into an
 * existing constraint, legality, bounds, labelled values, the isUInt64 check on constraint text,
 * step constraints, and conversion from text and numbers.
 */
package no.dravivio.common.val;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class AxxUInt64ConstraintTest
{
    private static BigInteger big(long v)
    {
        return BigInteger.valueOf(v);
    }

    @Test
    public void constraintParsesChecksAndMakesValues()
    {
        AxxUInt64Constraint con = new AxxUInt64Constraint("test.uint64");
        // 18446744073709551615 is 2^64−1, the largest unsigned 64-bit value, here labelled "max".
        AxxUInt64Constraint.parseUInt64Constraint(con, "0..10|18446744073709551615[max]|20..");
        assertTrue(con.isLegal(big(7)));
        assertTrue(con.isLegal(AxxUInt64Constraint.MAX));
        assertFalse(con.isLegal(big(15)));
        assertEquals(BigInteger.ZERO, con.getMinValue());
        assertEquals(AxxUInt64Constraint.MAX, con.getMaxValue());
        assertEquals(AxxUInt64Constraint.MAX, ((AxxUInt64)con.createValue("max")).value());
        // A value made with the id alone starts at the lowest bound, 0.
        assertEquals(big(0), new AxxUInt64("test.uint64").value());
        assertTrue(AxxUInt64Constraint.isUInt64("0..18446744073709551615"));
        assertFalse(AxxUInt64Constraint.isUInt64("0..10|12"));
        // Only text whose elements include the full 0..2^64−1 range counts; "0..10|12" does not.
        assertTrue("any element counts", AxxUInt64Constraint.isUInt64("0..18446744073709551615|5"));
        AxxUInt64Constraint wide = new AxxUInt64Constraint();
        AxxUInt64Constraint.parseUInt64Constraint(wide, "0..100|5");
        // The max is the largest bound of any element, not the last one.
        assertEquals(big(100), wide.getMaxValue());
    }

    @Test
    public void elementWithoutLowerBoundIsKept()
    {
        AxxUInt64Constraint con = new AxxUInt64Constraint();
        AxxUInt64Constraint.parseUInt64Constraint(con, "..5|9");
        // A missing lower bound becomes 0.
        assertEquals("0..5|9", con.toString());
        assertTrue(con.isLegal(big(5)));
        assertFalse(con.isLegal(big(7)));
        // The test expects a start value of 5 for this constraint.
        assertEquals(big(5), new AxxUInt64(con).value());
    }

    @Test
    public void stepConstraintRejectsValuesOffTheStep()
    {
        AxxUInt64StepConstraint con = new AxxUInt64StepConstraint("test.uint64.step");
        // Step 5 within 0..100: 10 is on the step, 12 is off it and 105 is out of range.
        con.parseUInt64Constraint(con, "0..100", "5");
        assertTrue(con.isLegal(big(10)));
        assertFalse(con.isLegal(big(12)));
        assertFalse(con.isLegal(big(105)));
        AxxUInt64StepConstraint target = new AxxUInt64StepConstraint(null);
        // The parse sets range and step on the constraint passed in, not on the instance it is
        // called on.
        new AxxUInt64StepConstraint(null).parseUInt64Constraint(target, "0..100", "5");
        assertFalse("step goes to the target", target.isLegal(big(12)));
        AxxValue value = con.createValue(20);
        assertTrue(value instanceof AxxStepUInt64);
        assertEquals(big(20), value.getValue());
    }

    @Test
    public void valuesConvertFromDecimalHexAndNumbers()
    {
        AxxUInt64 value = new AxxUInt64();
        // Unlike AxxInteger, hex text is accepted: "0xff" becomes 255.
        value.setValue("0xff");
        assertEquals("255", value.toString());
        value.setValue("7");
        assertEquals("7", value.toString());
        value.setValue(big(8));
        assertEquals(big(8), value.getValue());
        value.setValue(Integer.valueOf(9));
        assertEquals("9", value.toString());
        assertEquals(big(16), ((AxxUInt64)value.createValue("0x10")).value());
        assertEquals(big(42), ((AxxUInt64)value.createValue(42)).value());
        // Non-numeric text, a fractional double or a boolean give null.
        assertNull(value.createValue("abc"));
        assertNull(value.createValue(1.5));
        assertNull(value.createValue(Boolean.TRUE));
    }
}
