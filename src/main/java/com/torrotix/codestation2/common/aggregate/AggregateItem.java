/*
 * One item of an aggregate: its metadata plus where its bytes are, as a data file name, an offset
 * into that file and a length. Items with no stored bytes (directories, empty files, metadata-only
 * items) name the special data file ".torrotix-zero". Once an aggregate is published, data file
 * names are the ids of the data blobs.
 */
package com.torrotix.codestation2.common.aggregate;

public class AggregateItem extends AggregateItemMeta {
    private String dataFileName;
    private long offset;
    private long length;

    public AggregateItem(int type, String path) {
        super(type, path);
        this.dataFileName = Aggregate.ZERO_DATA_FILE;
    }

    public AggregateItem(AggregateItemMeta meta) {
        super(meta);
        this.dataFileName = Aggregate.ZERO_DATA_FILE;
    }

    /** Copies the item, location included. */
    public AggregateItem(AggregateItem other) {
        super(other);
        this.dataFileName = other.dataFileName;
        this.offset = other.offset;
        this.length = other.length;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public void setDataFileName(String dataFileName) {
        this.dataFileName = dataFileName;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /** True when the item's bytes are in a real data file. */
    public boolean hasData() {
        return !isMetaOnly() && !Aggregate.isSpecialDataFile(dataFileName);
    }

    @Override
    public String toString() {
        return String.format("AggregateItem[type=%d path=%s data=%s offset=%d length=%d]",
                getRawType(), getPath(), dataFileName, offset, length);
    }
}
