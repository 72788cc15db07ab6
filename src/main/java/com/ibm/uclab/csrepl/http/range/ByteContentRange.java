/*
 * The value of an HTTP Content-Range header for bytes: "bytes first-last/length" for a served
 * range, with "*" for an unknown entity length, or "bytes *" followed by "/length" in a 416
 * answer. toString gives the header value.
 */
package com.ibm.uclab.csrepl.http.range;

public final class ByteContentRange {
    private final ByteRange range;
    private final long entityLength;

    private ByteContentRange(ByteRange range, long entityLength) {
        this.range = range;
        this.entityLength = entityLength;
    }

    /**
     * A served range of an entity of known length; an open or suffix range is first resolved
     * against that length, e.g. 100..119 of 500 bytes gives "bytes 100-119/500".
     */
    public static ByteContentRange forKnownLengthEntity(ByteRange range, long entityLength) {
        ByteRange resolved = range;
        if (!range.isFromToRange()) {
            resolved = range.resolve(entityLength);
            if (resolved == null) {
                throw new IllegalArgumentException("Range not satisfiable: " + range + " of " + entityLength);
            }
        }
        return new ByteContentRange(resolved, entityLength);
    }

    /**
     * The value of a 416 answer, naming only the entity length, e.g. for 500 bytes "bytes *" + "/500".
     */
    public static ByteContentRange forUnsatisfiedRange(long entityLength) {
        return new ByteContentRange(null, entityLength);
    }

    /** The served range, null for an unsatisfied range. */
    public ByteRange getRange() {
        return range;
    }

    /** The entity length, -1 when unknown. */
    public long getEntityLength() {
        return entityLength;
    }

    @Override
    public String toString() {
        String len = (entityLength < 0) ? "*" : Long.toString(entityLength);
        if (range == null) {
            return "bytes */" + len;
        }
        return "bytes " + range.getLeft() + "-" + range.getRight() + "/" + len;
    }
}
