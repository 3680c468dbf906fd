/*
 * Exercises the zip-rolling log4j appender and its repeat filter through a real log4j
 * configuration that writes into a temporary folder. Each test builds a logger of its own with
 * configure, logs to it, and closes the appender so that output is complete. It then checks either
 * the files left in the folder or the lines of the log. The file field is set by configure and
 * read by lines(), so lines() always reads the log that was configured last.
 */
package no.dravivio.common.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipRollingFileAppenderTest {

    /**
     * A fresh empty directory for each test, so a listing of its root holds only files the
     * appender wrote.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;

    /** Configures an appender as the program's log settings do, on a logger of its own. */
    private Logger configure(String name, String maxFileSize) {
        // Kept in the field as a side effect; lines() reads this path.
        file = new File(tmp.getRoot(), name + ".log");
        String a = "log4j.appender." + name;
        Properties p = new Properties();
        // Level INFO lets both info and warn calls through, and additivity false keeps these lines
        // away from the root logger's appenders.
        p.setProperty("log4j.logger." + name, "INFO, " + name);
        p.setProperty("log4j.additivity." + name, "false");
        p.setProperty(a, ZipRollingFileAppender.class.getName());
        p.setProperty(a + ".File", file.getPath());
        p.setProperty(a + ".MaxFileSize", maxFileSize);
        p.setProperty(a + ".MaxBackupIndex", "5");
        p.setProperty(a + ".UnpackedCount", "1");
        p.setProperty(a + ".ArchiveDuration", "1");
        p.setProperty(a + ".layout", "org.apache.log4j.PatternLayout");
        // Only the message and a line break are written, so lines() can be compared with the bare
        // messages.
        p.setProperty(a + ".layout.ConversionPattern", "%m%n");
        p.setProperty(a + ".filter.1", RepeatFilter.class.getName());
        PropertyConfigurator.configure(p);
        return Logger.getLogger(name);
    }

    private List<String> lines() throws Exception {
        return Files.readAllLines(file.toPath());
    }

    private static String day() {
        // The expected archive name embeds today's date in this pattern.
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
    }

    /** Logs lines a little apart, so that each roll-over is followed by an archive pass. */
    private static void logLines(Logger log, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            log.info("line " + i + " of a log that rolls over and over again");
            Thread.sleep(2);
        }
    }

    @Test
    public void rollsAndZipsOlderBackups() throws Exception {
        // an underscore in the name does not disturb the counter in the archive
        Logger log = configure("zipped_app", "1KB");
        // Each line is about 47 bytes with its line break, so 90 lines come to about 4.2 KB. At a
        // 1KB limit the log rolls about four times: the live log, backup .1 and three zipped
        // backups.
        logLines(log, 90);
        log.getAppender("zipped_app").close();
        String[] names = tmp.getRoot().list();
        // File.list gives no fixed order. After sorting, "zipped_app.log" comes before
        // "zipped_app.log.1", which comes before "zipped_app.log_…zip", because '.' sorts before
        // '_'.
        Arrays.sort(names);
        String zipName = "zipped_app.log_" + day() + ".zip";
        assertArrayEquals(new String[] {"zipped_app.log", "zipped_app.log.1", zipName}, names);
        ZipFile zip = new ZipFile(new File(tmp.getRoot(), zipName));
        List<String> entries = new ArrayList<String>();
        for (ZipEntry e : Collections.list(zip.entries())) {
            entries.add(e.getName());
        }
        zip.close();
        assertEquals(Arrays.asList("zipped_app.log_1", "zipped_app.log_2", "zipped_app.log_3"), entries);
    }

    @Test
    public void aDaysArchiveThatCannotBeReadIsKept() throws Exception {
        File zip = new File(tmp.getRoot(), "kept.log_" + day() + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Stored blocks keep the data uncompressed, so the block header sits at a fixed place
        // right after the entry's name.
        out.setLevel(Deflater.NO_COMPRESSION);
        for (String name : new String[] {"kept.log_1", "kept.log_2"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes());
        }
        out.close();
        byte[] archive = Files.readAllBytes(zip.toPath());
        // A zip local header is 30 bytes and "kept.log_1" is 10, so the flipped byte lies in the
        // first entry's data and makes it unreadable.
        archive[30 + 10 + 1] ^= 1; // the length of the first entry's stored block
        Files.write(zip.toPath(), archive);

        Logger log = configure("kept", "1KB");
        // About 2.1 KB of lines gives two roll-overs, and the expected listing keeps .log.2
        // outside the unreadable archive.
        logLines(log, 45);
        log.getAppender("kept").close();
        String[] names = tmp.getRoot().list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"kept.log", "kept.log.1", "kept.log.2", zip.getName()}, names);
        // The archive must be left byte for byte as it was: neither rewritten nor replaced.
        assertArrayEquals(archive, Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void repeatedMessagesAreCounted() throws Exception {
        Logger log = configure("repeats", "1MB");
        for (int i = 0; i < 5; i++) {
            log.info("same");
        }
        Thread.sleep(2500);
        log.info("again");
        log.info("again");
        log.info("other");
        log.warn("other");
        log.info("last");
        log.info("last");
        log.info("last");
        log.getAppender("repeats").close();
        // Five "same" give "same" plus "repeated 4 times", and two "again" give one repeat.
        // "other" logged at info and then at warn is written twice, so a change of level does not
        // count as a repeat. The three "last" are summed as 2 when the appender closes.
        assertEquals(Arrays.asList("same", "Last message repeated 4 times", "again", "Last message repeated 1 times",
                "other", "other", "last", "Last message repeated 2 times"), lines());
    }

    @Test
    public void checkPointAfterAMinuteOfSilence() throws Exception {
        Logger log = configure("silent", "1MB");
        log.info("before the silence");
        // Just over a minute with nothing logged.
        Thread.sleep(62500);
        log.getAppender("silent").close();
        // The message and exactly one check point line reporting the silence.
        assertEquals(2, lines().size());
        assertTrue(lines().get(1), lines().get(1).startsWith("Check point - log silent for 1m 0."));
    }
}
