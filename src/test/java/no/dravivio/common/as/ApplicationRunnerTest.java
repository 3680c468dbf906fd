/*
 * Checks the application runner in two ways. Two tests start ApplicationRunner in a separate JVM
 * whose working directory is a temporary folder, then read back its console file and its log. One
 * test drives HealthInformationService in this JVM. The start helper builds the child's arguments,
 * read returns a file's text, and csvLines keeps only the log lines carrying the CSV prefix, so a
 * test can poll for progress before asserting.
 */
package no.dravivio.common.as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.JavaProcess;
import no.dravivio.common.diag.HealthInformationService;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationRunnerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process start(String... args) throws IOException {
        String[] cmd = new String[args.length + 2];
        // The log4j file is found under basedir, or the current directory when that property is
        // unset. The path is made absolute because the child runs in the temporary folder, where a
        // relative path would miss the file.
        cmd[0] = "-Dlog4j.configuration=file:" + new File(System.getProperty("basedir", "."), "conf/log4j.properties").getAbsolutePath();
        cmd[1] = ApplicationRunner.class.getName();
        // The caller's arguments come after the JVM option and the main class name, so they reach
        // main as its own arguments.
        System.arraycopy(args, 0, cmd, 2, args.length);
        return JavaProcess.start(tmp.getRoot(), JavaProcess.classPath(), cmd);
    }

    private String read(String name) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // A missing file reads as "", so the polling loop can run before the child has created its
        // log.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    private List<String> csvLines() throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : read("logs/app.log").split("\n")) {
            if (line.startsWith("csv,")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void runsTheProfilesServicesUntilStopped() throws Exception {
        FileWriter w = new FileWriter(new File(tmp.getRoot(), "profile.properties"));
        w.write("services=no.dravivio.common.diag.HealthInformationService\nPollInterval=300\n");
        w.close();
        Process p = start("profile.properties");
        // Polls every 100 ms until two CSV lines are logged, giving up after 30 s. After that the
        // assertions below report the log.
        long deadline = System.currentTimeMillis() + 30000;
        while (csvLines().size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        p.destroy();
        // On Unix, destroy sends SIGTERM, and 143 is 128 + 15, the status of a JVM ended by that
        // signal.
        assertEquals(143, p.waitFor());
        String log = read("logs/app.log");
        assertTrue(log, log.contains("CSV format is: csv,timestamp,current thread count"));
        assertTrue(log, csvLines().size() >= 2);
        // Each CSV line splits into 17 comma-separated fields, counting the "csv" prefix and the
        // timestamp.
        assertEquals(17, csvLines().get(0).split(",").length);
        assertTrue(log, log.contains("Thread CPU time:") && log.contains("Monitor-deadlocked threads:"));
        assertFalse(read("out.txt"), read("out.txt").contains("ERROR"));
    }

    @Test
    public void healthServiceEndsWhenShutDownDuringAReport() throws Exception {
        final HealthInformationService service = new HealthInformationService();
        Properties profile = new Properties();
        profile.setProperty("PollInterval", "60000");
        service.init(profile);
        Logger log = Logger.getLogger(HealthInformationService.class);
        log.setLevel(Level.DEBUG);
        // The appender calls shutdown on the first event logged at DEBUG or above, so the service
        // is stopped in the middle of a report. The join then checks that startup returns within
        // 10 s, rather than waiting out the 60000 poll interval.
        AppenderSkeleton stopper = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                service.shutdown();
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        log.addAppender(stopper);
        Thread t = new Thread(service::startup);
        t.start();
        t.join(10000);
        // The logger is static and shared, so the appender is removed before asserting; otherwise
        // later logging would keep calling shutdown.
        log.removeAppender(stopper);
        assertFalse(t.isAlive());
    }

    @Test
    public void missingProfileGivesUsage() throws Exception {
        // With no argument, the child exits with 1 and prints the usage line first. A profile that
        // does not exist also exits with 1, printing a message and no stack-trace lines.
        assertEquals(1, start().waitFor());
        assertTrue(read("out.txt").startsWith("Usage: ApplicationRunner <profile.properties>"));
        assertEquals(1, start("nosuch.properties").waitFor());
        String out = read("out.txt");
        assertTrue(out, out.contains("Cannot read profile nosuch.properties") && !out.contains("\tat "));
    }
}
