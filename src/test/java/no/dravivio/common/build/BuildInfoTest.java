/*
 * Checks where build and release information comes from. The build id and build properties come
 * from the build. Release properties are read per application from files under ../res/config, and
 * the serial number is the first line of config/serialno. The last test copies the compiled
 * classes into a fresh folder and runs this class's main in another JVM without the installation
 * files, so the printed line shows each fallback value.
 */
package no.dravivio.common.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import no.dravivio.common.JavaProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent directories are created first, so files can be written into config folders that do
     * not yet exist.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void buildIdComesFromTheBuild() {
        assertTrue(BuildIdWrapper.getBuildId(), BuildIdWrapper.getBuildId().startsWith("common-"));
        assertFalse(BuildIdWrapper.getVersionLabel().isEmpty());
        assertFalse(BuildIdWrapper.getBuildDate().contains("$"));
        // The description must differ from the "(DEV)" fallback that the last test expects when no
        // build data is present.
        assertFalse(BuildIdWrapper.getBuildDesc().equals("(DEV)"));
        assertEquals("test", BuildProperties.getInstance().getProperty("installation"));
    }

    @Test
    public void releaseReadsTheApplicationsFile() throws Exception {
        // the test's working directory is target/run, so ../res/ is target/res/
        write(new File("../res/config/testapp.release.properties"), "productName=Test Product\nrelease=R2\nextra=x\n");
        // getInstance makes the static getters answer for the named application. A key missing
        // from its file gives "" from getProp, while getIcs falls back to "Unknown ics". An
        // application with no file gives empty strings.
        Release.getInstance("testapp");
        assertEquals("Test Product", Release.getProductName());
        assertEquals("R2", Release.getRelease());
        assertEquals("Unknown ics", Release.getIcs());
        assertEquals("x", Release.getProp("extra"));
        assertEquals("", Release.getProp("nothere"));
        Release.getInstance("otherapp");
        assertEquals("", Release.getRelease());
        assertEquals("", Release.getProductName());
        // a second application's file is read too, and each call switches to its application
        write(new File("../res/config/secondapp.release.properties"), "productName=Second\nrelease=R3\n");
        // The second application's file is written after the first was read and is still picked
        // up. Calling getInstance for testapp again switches the static getters back to it.
        assertEquals("R3", Release.getInstance("secondapp").getRelease("secondapp"));
        Release.getInstance("testapp");
        assertEquals("Test Product", Release.getProductName());
    }

    @Test
    public void serialNoIsTheFirstLine() throws Exception {
        write(new File(tmp.getRoot(), "config/serialno"), "SN-42\nsecond line\n");
        // The directory is passed with a trailing separator, and only the first line of the file
        // is used. A directory with no serialno file gives "Unlicenced".
        assertEquals("SN-42", SerialNoReader.readSerialNo(tmp.getRoot().getPath() + "/"));
        assertEquals("Unlicenced", SerialNoReader.readSerialNo(tmp.getRoot().getPath() + "/none/"));
    }

    /**
     * Prints the build and release fields joined by '|'. The child JVM of
     * fallbacksWithoutInstallationFiles runs this, and the test matches the line.
     */
    public static void main(String[] args) {
        System.out.println(BuildIdWrapper.getBuildDesc() + "|" + BuildIdWrapper.getBuildId() + "|" + BuildProperties.getInstance()
                + "|" + Release.getInstance("testapp").getApplication() + Release.getProductName() + "|" + BuildIdWrapper.getSerialNo());
    }

    /**
     * Copies the "no" package tree from c's code source into to, skipping paths that already
     * exist, so the main and test class roots can merge into one folder. Files.walk lists each
     * directory before its contents, so Files.copy creates a directory before the files inside it.
     */
    private static void copyClasses(Class<?> c, Path to) throws Exception {
        Path from = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(from.resolve("no"))) {
            // The stream is used through its iterator as an Iterable, so the for-each can let the
            // IOException from Files.copy propagate.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (!Files.exists(target)) {
                    Files.copy(p, target);
                }
            }
        }
    }

    @Test
    public void fallbacksWithoutInstallationFiles() throws Exception {
        Path classes = tmp.newFolder("classes").toPath();
        copyClasses(BuildIdWrapper.class, classes);
        copyClasses(BuildInfoTest.class, classes);
        // Only jar entries of the current class path are kept, after the copied classes. The class
        // directories are dropped, so the child sees no resource files that sit beside the
        // compiled classes.
        StringBuilder cp = new StringBuilder(classes.toString());
        for (String entry : JavaProcess.classPath().split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                cp.append(File.pathSeparator).append(entry);
            }
        }
        File run = tmp.newFolder("run");
        // The child runs in an empty run folder with no config files, exits 0, and prints every
        // fallback: "(DEV)", "Unknown Build Id", null properties, and "Unlicenced".
        assertEquals(0, JavaProcess.start(run, cp.toString(), BuildInfoTest.class.getName()).waitFor());
        String out = new String(Files.readAllBytes(new File(run, "out.txt").toPath()), "UTF-8");
        assertTrue(out, out.contains("(DEV)|Unknown Build Id|null|testapp|Unlicenced"));
    }
}
