package no.dravivio.common.eventsynch;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence number, ordered by its value; -1 is the undefined number.
 */
public class SeqNo implements Comparable<SeqNo> {
    private static final long UNDEFINED = -1L;

    private final long seqNo;

    private SeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    /**
     * @return the undefined sequence number
     */
    public static SeqNo createSeqNo() {
        return new SeqNo(UNDEFINED);
    }

    /**
     * @return a sequence number of the same kind as this one
     */
    public SeqNo createSeqNo(long seqNo) {
        return new SeqNo(seqNo);
    }

    public long seqNo() {
        return seqNo;
    }

    /**
     * @return the number after this one, undefined when this one is
     */
    public SeqNo nextExpectedSeq() {
        return seqNo == UNDEFINED ? this : createSeqNo(seqNo + 1);
    }

    /**
     * @return true when this number is undefined or next comes after it
     */
    public boolean valid(SeqNo next) {
        return seqNo == UNDEFINED || next.compareTo(this) > 0;
    }

    /**
     * @return the numbers from from to to, both included
     */
    public static List<SeqNo> getMissing(SeqNo from, SeqNo to) {
        return getMissing(from, to, Integer.MAX_VALUE);
    }

    /**
     * @return the numbers from from to to, both included, at most max of them
     */
    public static List<SeqNo> getMissing(SeqNo from, SeqNo to, int max) {
        List<SeqNo> missing = new ArrayList<SeqNo>();
        for (long i = from.seqNo(); i <= to.seqNo() && missing.size() < max; i++) {
            missing.add(from.createSeqNo(i));
        }
        return missing;
    }

    public int compareTo(SeqNo other) {
        return Long.compare(seqNo, other.seqNo);
    }

    public boolean equals(Object o) {
        return o instanceof SeqNo && ((SeqNo) o).seqNo == seqNo;
    }

    public int hashCode() {
        return Long.hashCode(seqNo);
    }

    public String toString() {
        return String.valueOf(seqNo);
    }
}
