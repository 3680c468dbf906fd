/*
 * Checks value classes in two ways: a serialisation round trip must keep their text, flags and
 * constraint labels, and an integer built from an id must take the newest constraint created with
 * that id unless a constraint is passed in directly.
 */
package no.dravivio.common.val;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class AxxValueTest
{
    /**
     * Writes the object to an in-memory buffer and reads a fresh copy back through Java
     * serialisation.
     */
    private static Object roundTrip(Object o) throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new ObjectOutputStream(buf).writeObject(o);
        return new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
    }

    @Test
    public void plainValuesSurviveSerialisation() throws Exception
    {
        AxxInvoke invoke = (AxxInvoke)roundTrip(new AxxInvoke("delete", true));
        assertEquals("AxxInvoke: delete", invoke.toString());
        assertTrue(invoke.isRemoveRow());
        AxxStringLong text = new AxxStringLong();
        text.setValue("long text");
        assertEquals("long text", ((AxxStringLong)roundTrip(text)).getValue());
        // After the round trip, toString is expected to show the label "one" from the constraint
        // text instead of the number.
        AxxInteger one = (AxxInteger)roundTrip(new AxxInteger(1, AxxIntConstraint.create("1[one]", null)));
        assertEquals("one", one.toString());
    }

    @Test
    public void constraintIsFoundByItsIdAndTheLatestWins()
    {
        AxxIntConstraint first = new AxxIntConstraint("test.value.id");
        AxxIntConstraint.parseIntegerConstraint(first, "40..50");
        // Built from the id alone, the value is expected to be 40, the lower end of 40..50.
        assertEquals(40L, new AxxInteger("test.value.id").longValue());
        AxxIntConstraint latest = new AxxIntConstraint("test.value.id");
        AxxIntConstraint.parseIntegerConstraint(latest, "60");
        AxxInteger found = new AxxInteger("test.value.id");
        assertSame(latest, found.getConstraint());
        assertEquals(60L, found.longValue());
        // A constraint passed directly is kept even though a newer one shares its id.
        assertSame("attached wins", first, new AxxInteger(first).getConstraint());
        assertNull(new AxxInteger(5).getConstraint());
    }
}
