package no.dravivio.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a class's main in a JVM of its own, with its output in a file.
 */
public class JavaProcess {

    public static Process start(File dir, String classPath, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
    }

    public static String classPath() {
        return System.getProperty("java.class.path");
    }
}
