package no.dravivio.common.util;

/**
 * Readable durations.
 */
public class Duration {

    /**
     * @param millis a duration in milliseconds
     * @return e.g. "2d 3h 4m 5.006s"; a negative input (a measurement that is off) as it is, e.g. "-1 ms"
     */
    public static String asString(long millis) {
        if (millis < 0) {
            return millis + " ms";
        }
        long seconds = millis / 1000;
        StringBuilder sb = new StringBuilder();
        if (seconds >= 86400) {
            sb.append(seconds / 86400).append("d ");
        }
        if (seconds >= 3600) {
            sb.append(seconds / 3600 % 24).append("h ");
        }
        if (seconds >= 60) {
            sb.append(seconds / 60 % 60).append("m ");
        }
        return sb.append(String.format("%d.%03ds", seconds % 60, millis % 1000)).toString();
    }
}
