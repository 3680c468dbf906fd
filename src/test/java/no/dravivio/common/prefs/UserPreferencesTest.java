/*
 * Tests a Preferences factory that keeps each user-preference node in its own properties file
 * under user.home. Before any test, the class points user.home at a temporary folder and selects
 * the factory through the system property that java.util.prefs reads. A second JVM started on this
 * class's main reads the stored nodes back, showing they persist across processes. Both tests work
 * under the same userRoot.
 */
package no.dravivio.common.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import no.dravivio.common.JavaProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserPreferencesTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * java.util.prefs chooses its factory from this property when Preferences is first used, so it
     * must be set before any Preferences call.
     */
    private static final String FACTORY = "java.util.prefs.PreferencesFactory";

    private static String userHome;

    @BeforeClass
    public static void useTheFactory() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty(FACTORY, UserPreferencesFactory.class.getName());
    }

    @AfterClass
    public static void restore() {
        System.setProperty("user.home", userHome);
    }

    /** Reads the nodes back in a JVM of its own. */
    public static void main(String[] args) throws Exception {
        // The parts are joined with no separators, giving the single line the test compares.
        Preferences root = Preferences.userRoot();
        System.out.println(root.node("app/window").get("x", null) + root.node("app/door").get("y", null)
                + Arrays.toString(root.childrenNames()) + Arrays.toString(root.node("app").childrenNames())
                + Arrays.toString(root.node("app/window").childrenNames()));
    }

    @Test
    public void nodesAreStoredOneFileEach() throws Exception {
        Preferences root = Preferences.userRoot();
        root.node("app/window").put("x", "1");
        root.node("app/door").put("y", "2");
        root.flush();
        // A node's path has its slashes replaced by dots, plus ".prefs.properties": app/window
        // becomes app.window.prefs.properties.
        assertTrue(new File(home.getRoot(), "app.window.prefs.properties").isFile());
        assertTrue(new File(home.getRoot(), "app.door.prefs.properties").isFile());

        // The child JVM runs in the temporary folder with the same user.home and factory, and the
        // test reads what it printed from out.txt there.
        Process p = JavaProcess.start(home.getRoot(), JavaProcess.classPath(), "-Duser.home=" + home.getRoot(),
                "-D" + FACTORY + "=" + UserPreferencesFactory.class.getName(), UserPreferencesTest.class.getName());
        assertEquals(0, p.waitFor());
        String out = new String(Files.readAllBytes(new File(home.getRoot(), "out.txt").toPath()), "UTF-8");
        // Expected: x=1 and y=2, then the root's children [app], app's children [door, window],
        // and window with none.
        assertEquals("12[app][door, window][]", out.trim());

        Preferences door = root.node("app/door");
        door.remove("y");
        assertNull(door.get("y", null));
        // Removing the node and flushing deletes its file, so afterwards app lists only window.
        door.removeNode();
        door.flush();
        assertFalse(new File(home.getRoot(), "app.door.prefs.properties").exists());
        assertArrayEquals(new String[] {"window"}, root.node("app").childrenNames());
    }

    @Test
    public void syncKeepsKeysOnlyOnDiskAndMemoryWins() throws Exception {
        Preferences node = Preferences.userRoot().node("sync");
        Preferences child = node.node("window");
        child.put("x", "1");
        node.put("removed", "r");
        // Writes "removed=r" and the child's x=1 to disk before the in-memory changes below.
        node.flush();
        node.remove("removed");
        node.put("k", "memory");
        // Overwrites the node's file with a conflicting k, a key known only on disk, and the key
        // just removed in memory.
        FileWriter w = new FileWriter(new File(home.getRoot(), "sync.prefs.properties"));
        w.write("k=disk\nonlyOnDisk=d\nremoved=r\n");
        w.close();
        // Append mode keeps the child's stored x=1 and adds depth=3.
        w = new FileWriter(new File(home.getRoot(), "sync.window.prefs.properties"), true);
        w.write("depth=3\n");
        w.close();
        // The result shows the merge rules: memory wins on conflicts, disk-only keys are added,
        // removals made in memory stick, and children read their own files.
        node.sync();
        assertEquals("memory", node.get("k", null));
        assertEquals("d", node.get("onlyOnDisk", null));
        assertNull("a key removed in memory stays removed", node.get("removed", null));
        assertEquals("a child's own file is read before it is written", "3", child.get("depth", null));
        String stored = new String(Files.readAllBytes(new File(home.getRoot(), "sync.prefs.properties").toPath()), "UTF-8");
        assertTrue(stored, stored.contains("k=memory") && stored.contains("onlyOnDisk=d"));
        // Removes the node so it does not outlive this test in the shared root.
        node.removeNode();
    }
}
