package no.dravivio.common.cache;

import java.util.Iterator;
import java.util.Map;

/**
 * The filter a result was retrieved with: a class id and parameters (name to value).
 */
public class AxxCacheFilter {
    /** The class id */
    private String classId;
    /** The parameters, name to value */
    private Map parameters;
    /** Whether the entries held under this filter are all that it matches */
    private boolean complete = true;

    /**
     * Creates a new AxxCacheFilter object.
     *
     * @param classId
     *            the class id
     * @param parameters
     *            the parameters, name to value
     */
    public AxxCacheFilter(String classId, Map parameters) {
        this.classId = classId;
        this.parameters = parameters;
    }

    /**
     * @return the class id
     */
    public String getClassId() {
        return classId;
    }

    /**
     * @param complete
     *            whether the entries held under this filter are all that it matches
     */
    public void setCompleteness(boolean complete) {
        this.complete = complete;
    }

    /**
     * Compare with another filter
     *
     * @param other
     *            the filter to compare with
     *
     * @return 0 if equal, positive if this filter is more general than the other (same class, and its
     *         parameters a subset of the other's), negative otherwise
     */
    public int compareTo(AxxCacheFilter other) {
        if (equals(other)) {
            return 0;
        }
        if (!classId.equals(other.classId)) {
            return -1;
        }
        Iterator iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry param = (Map.Entry) iter.next();
            Object value = other.parameters.get(param.getKey());
            if (value == null || !value.equals(param.getValue())) {
                return -1;
            }
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AxxCacheFilter && classId.equals(((AxxCacheFilter) o).classId)
                && parameters.equals(((AxxCacheFilter) o).parameters);
    }

    @Override
    public int hashCode() {
        return classId.hashCode() ^ parameters.hashCode();
    }
}
