package no.dravivio.common.msg;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Of a run of identical messages (same logger, level and text) lets the first through and holds back the rest,
 * counting them. The appender writes the count with {@link #getRepeatedMessage(Appender)}.
 */
public class RepeatFilter extends Filter {

    private LoggingEvent last;

    private int count;

    private LoggingEvent pending;

    @Override
    public synchronized int decide(LoggingEvent event) {
        if (last != null && key(last).equals(key(event))) {
            count++;
            return DENY;
        }
        if (count > 0) {
            pending = repeatEvent();
        }
        last = event;
        return NEUTRAL;
    }

    private static String key(LoggingEvent event) {
        return event.getLoggerName() + event.getLevel() + event.getRenderedMessage();
    }

    private LoggingEvent repeatEvent() {
        String msg = "Last message repeated " + count + " times";
        count = 0;
        return new LoggingEvent(last.getFQNOfLoggerClass(), last.getLogger(), System.currentTimeMillis(), last.getLevel(), msg, null);
    }

    private synchronized LoggingEvent takeRepeated() {
        LoggingEvent ev = pending;
        pending = null;
        if (ev == null && count > 0) {
            ev = repeatEvent();
            last = null;
        }
        return ev;
    }

    /**
     * @return for the RepeatFilter in the appender's filter chain, the line saying how many times the last message
     *         was repeated, null when nothing is held back; the count is cleared
     */
    public static LoggingEvent getRepeatedMessage(Appender appender) {
        for (Filter f = appender.getFilter(); f != null; f = f.getNext()) {
            if (f instanceof RepeatFilter) {
                return ((RepeatFilter) f).takeRepeated();
            }
        }
        return null;
    }
}
