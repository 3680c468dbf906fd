/*
 * Tests string and MOID enumerations and their constraints. A constraint is either parsed from
 * "Label(value)[description]" entries joined by "|", or filled with addValue under an id. A value
 * made with an id finds its constraint by that id, while one made with a constraint object uses it
 * directly. The tests cover lookup of labels, values and descriptions, selection by label,
 * enabling, defaults and unknown entries.
 */
package no.dravivio.common.val;

import static org.junit.Assert.*;

import org.junit.Test;

public class AxxEnumTest
{
    @Test
    public void stringEnumLooksUpLabelsDescriptionsAndSelections()
    {
        // "Kate(kate)[Main]" gives label Kate, value kate and description Main.
        AxxStringEnumConstraint con = AxxStringEnumConstraint.create("Locke(locke)|Kate(kate)[Main]|Jack(jack)", "d");
        AxxStringEnum kate = new AxxStringEnum("kate", con);
        assertEquals("Kate", kate.getLabel());
        assertEquals("Main", kate.getDescription());
        assertEquals("Kate", kate.toString());
        // A constraint made by create prints with the prefix "null:" and each entry as
        // Label(value).
        assertEquals("null:Enum( Jack(jack), Kate(kate), Locke(locke) )", con.toString());
        kate.selectLabel("Jack");
        assertEquals("jack", kate.value());
        // An unknown label sets a string enum to the empty string.
        kate.selectLabel("Nobody");
        assertEquals("", kate.value());

        // createValue accepts a value, a label or a description; anything else gives null.
        assertEquals("locke", ((AxxStringEnum)kate.createValue("locke")).value());
        assertEquals("kate", ((AxxStringEnum)kate.createValue("Kate")).value());
        assertEquals("kate", ((AxxStringEnum)kate.createValue("Main")).value());
        assertNull(kate.createValue("nobody"));

        // Disabling one value leaves the others enabled.
        con.setEnabled("kate", false);
        assertFalse(con.isEnabled("kate"));
        assertTrue(con.isEnabled("jack"));
        // A value the constraint does not hold is labelled UNKNOWN_LABEL.
        assertEquals(AxxStringEnumConstraint.UNKNOWN_LABEL, con.getLabel("ben"));
        AxxStringEnumConstraint withEmpty = AxxStringEnumConstraint.create("Beta()|Gamma(g)", "d");
        assertEquals(AxxStringEnumConstraint.UNKNOWN_LABEL, new AxxStringEnum("zzz", withEmpty).getLabel());
        // Descriptions such as "[G]" are not printed.
        assertEquals("values default to labels", "null:Enum( Beta(Beta), Gamma(Gamma), Delta(d) )",
            AxxStringEnumConstraint.create("Beta|Gamma[G]|Delta(d)", "d").toString());
        try {
            // Removing a value that is not there throws IllegalArgumentException.
            con.removeValue("ben");
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void stringEnumByIdStartsAtDefaultElseFirstValue()
    {
        // Registered under this id, so enums made with the id alone find it.
        AxxStringEnumConstraint con = new AxxStringEnumConstraint("test.enum");
        con.addValue("b", "B", null);
        con.addValue("a", "A", null);
        // With no default set, the expected start is "a", though "b" was added first.
        assertEquals("a", new AxxStringEnum("test.enum").value());
        con.setDefaultValue(new AxxStringEnum("b", "test.enum"));
        // createValue(null) gives the default.
        assertEquals("b", ((AxxStringEnum)con.createValue(null)).value());
        // A value under an id with no constraint has a null value.
        assertNull("no constraint under the id", new AxxStringEnum("test.enum.none").value());
    }

    @Test
    public void moidEnumByIdUsesItsConstraint()
    {
        AxxMOIDEnumConstraint con = new AxxMOIDEnumConstraint("test.moid");
        con.addValue("1.3.6.2", "if", "Interfaces");
        con.addValue("1.3.6.1", "sys", "System");
        AxxMOIDEnum moid = new AxxMOIDEnum("test.moid");
        // With no default, a MOID enum starts at the value added first.
        assertEquals("first added", "1.3.6.2", moid.value());
        assertEquals("if", moid.getLabel());
        assertEquals("Interfaces", moid.getDescription());
        moid.selectLabel("sys");
        assertEquals("1.3.6.1", moid.value());
        assertEquals(new AxxMOIDEnum("1.3.6.1", con), moid);
        assertFalse(moid.equals(new AxxMOIDEnum("1.3.6.2", con)));
        // createValue hands back the stored instance itself; index 1 is the second value added.
        assertSame(con.getAxxValueSet()[1], moid.createValue("1.3.6.1"));
        assertNull(moid.createValue("9.9"));
        assertEquals("1.3.6.1", ((AxxMOIDEnum)con.createValue("1.3.6.1")).value());

        con.setDefaultValue(new AxxMOIDEnum("1.3.6.1", "test.moid"));
        assertEquals("1.3.6.1", new AxxMOIDEnum("test.moid").value());
    }

    @Test
    public void moidLookupsOfUnknownValuesAndLabels()
    {
        AxxMOIDEnumConstraint con = new AxxMOIDEnumConstraint("test.moid.unknown");
        con.addValue("1", "one", "One");
        AxxMOIDEnum unknown = new AxxMOIDEnum("2", con);
        // Unlike a string enum, an unknown MOID value gives a null description, and selecting an
        // unknown label leaves the value null.
        assertEquals(AxxStringEnumConstraint.UNKNOWN_LABEL, unknown.getLabel());
        assertNull(unknown.getDescription());
        unknown.selectLabel("two");
        assertNull(unknown.value());
        // An id with no constraint shows up in the label itself.
        assertEquals("<Unknown Id:test.moid.none>", new AxxMOIDEnum("1", "test.moid.none").getLabel());
        AxxMOIDEnum none = new AxxMOIDEnum();
        assertFalse(none.equals(new AxxMOIDEnum("1", con)));
        // A MOID enum with no value can still be compared and hashed.
        assertTrue(new java.util.HashSet<AxxMOIDEnum>().add(none));
    }
}
