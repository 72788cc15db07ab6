/*
 * Holds one version id and status pair, compared by value: two entries are equal only when both
 * fields match, and null fields are allowed on either side.
 */
package com.torrotix.air.inventory;

import org.apache.commons.lang.ObjectUtils;

/**
 * Encapsulates a single entry about a compliancy to a particular version.
 */
public class CompliancyEntry {

    private String versionId;
    private String status;

    /**
     * Constructor.
     * @param versionId Contains the version id for this entry.
     * @param status Contains the status for this entry.
     */
    public CompliancyEntry(String versionId, String status) {
        this.versionId = versionId;
        this.status = status;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof CompliancyEntry) {
            CompliancyEntry other = (CompliancyEntry) obj;
            // ObjectUtils.equals treats two nulls as equal and a single null as unequal, so
            // entries with a null version id or status still compare without throwing.
            result = ObjectUtils.equals(other.getVersionId(), this.getVersionId()) &&
                ObjectUtils.equals(other.getStatus(), this.getStatus());
        }

        return result;
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;
    }
}
