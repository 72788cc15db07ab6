package com.torrotix.commons.util.archives;

import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UnsafePathException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Limits for the size of archives that can be counted and checked as 
 * the data is read from the archive stream.
 * 
 * Archives aren't checked before extracting them to find the total
 * size or number of the contents that need to be unpacked. For these 
 * reasons, it's possible to cause "zip bombs" and other malicious archives
 * to have outsized results from processing them. This class can be used
 * to setup upfront limits for the size of an extracted archive (total size, 
 * max size of parts inside, the number of total entries, and compression ratio).
 * 
 * Limits are evaluated on every counted byte read from an archive 
 * (see {@link #countStream(InputStream)}) and while counted {@link UnsafeArchiveException}s 
 * can be thrown if the limit is reached. These may need to be handled for normal operation.
 */
public class ArchiveLimits {
    /**
     * Matches ZipEntry's -1 for an unknown size. Unknown sizes skip the declared-size and
     * startEntry ratio checks.
     */
    final static long UNKNOWN_SIZE = -1;
	/**
	 * Defaults are read from system properties once, when the class loads.
	 */
	public static final long DEFAULT_MAX_ENTRIES = Long.getLong("com.torrotix.commons.util.archives.ArchiveLimits.defaultMaxEntries",  250000);
	/**
	 * 16 GiB is 17,179,869,184 bytes. The same value is the per-entry default.
	 */
	public static final long DEFAULT_MAX_BYTES = Long.getLong("com.torrotix.commons.util.archives.ArchiveLimits.defaultMaxBytes", (1024L * 1024 * 1024 * 16));
	/**
	 * Read with Integer.getInteger, so the property must be a whole number. Any other value falls
	 * back to 100.
	 */
	public static final double DEFAULT_MAX_RATIO = Integer.getInteger("com.torrotix.commons.util.archives.ArchiveLimits.defaultMaxRatio", 100);


	/**
	 * A limit below zero disables that check.
	 */
	private final long maxEntries;
    private final long maxTotalBytes;
    private final long maxEntryBytes;
    private final double maxRatio;
    
    /**
     * Totals accumulate across entries and are never reset, so use one instance per archive.
     */
    private long totalEntries;
    private long totalBytesRead;
    
    /**
     * Per-entry state, replaced by each startEntry call.
     */
    private String entryPath;
    private long entryCompressedSize;
    private long entryBytesDeclared;
    private long entryBytesRead;

    /**
     * Creates limits with the defaults for the limit types.
     * 
     * @return The default limits.
     */
    public static ArchiveLimits defaultLimits() {
    	return builder().build();
    }
    
    /** 
     * Create a builder that will be configured based on general sensible limits by default. 
     * 
     * Note: These defaults can also be set as system properties (-Dkey=value).
     * - The default total byte limit is 16 GB
     * - The default entry byte limit is 16 GB per entry
     * - The default entry count limit is 250,000
     * - The default compression ratio is 100 (where the extracted size can not be 100 more times bigger than the compressed size).
     * 
     * System property keys:
     * - com.torrotix.commons.util.archives.ArchiveLimits.defaultMaxEntries.
     * - com.torrotix.commons.util.archives.ArchiveLimits.defaultMaxBytes.
     * - com.torrotix.commons.util.archives.ArchiveLimits.defaultMaxRatio.
     *
     * @return The builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
    	private long maxEntries = DEFAULT_MAX_ENTRIES;
        private long maxTotalBytes = DEFAULT_MAX_BYTES;
        private long maxEntryBytes = DEFAULT_MAX_BYTES;
        private double maxRatio = DEFAULT_MAX_RATIO;

        /**
         * Package-private, so instances come only from builder().
         */
        Builder() { }

        /**
         * Limit the overall combined sizes of all the entries.
         * 
         * @param maxTotalBytes The maximum number of data bytes all the inputs to the archive can be.
         * @return The builder instance.
         */
        public Builder setTotalByteLimit(long maxTotalBytes) {
        	this.maxTotalBytes = maxTotalBytes;
        	return this;
        }
        
        /**
         * Limits the total number of entries allowed in an archive.
         *  
         * @param maxEntries The maximum number of entries in the archive.
         * @return The builder instance.
         */
        public Builder setMaxEntries(long maxEntries) {
            this.maxEntries = maxEntries;
            return this;
        }

        /**
         * Limits the size of individual file entries (uncompressed).
         *
         * @param maxEntryBytes The max size of a single entry.
         * @return The builder instance.
         */
        public Builder setMaxEntryBytes(long maxEntryBytes) {
            this.maxEntryBytes = maxEntryBytes;
            return this;
        }

        /**
         * Set a highest allowed uncompressed to compressed ratio. This is useful to determine 
         * if larger entries are being too heavily compressed in ways that could produce outsized results (zip bombs).
         *
         * @param maxRatio The inverse ratio of uncompressed to compressed data
         * @return The builder instance.
         */
        public Builder setMaxRatio(double maxRatio) {
            this.maxRatio = maxRatio;
            return this;
        }

        /**
         * Constructs the limits instance with the configured limits.
         * 
         * @return A configured limits instance.
         */
        public ArchiveLimits build() {
        	return new ArchiveLimits(maxEntries, maxTotalBytes, maxEntryBytes, maxRatio);
        }
    }

    /**
     * Values are not validated. Negative ones mean no limit.
     */
    protected ArchiveLimits(long maxEntries, long maxTotalBytes, long maxEntryBytes, double maxRatio) {
    	this.maxEntries = maxEntries;
    	this.maxTotalBytes = maxTotalBytes;
    	this.maxEntryBytes = maxEntryBytes;
    	this.maxRatio = maxRatio;
    	this.entryCompressedSize = UNKNOWN_SIZE;
    	this.entryBytesDeclared = UNKNOWN_SIZE;
    }

    public String startEntry(ZipEntry entry) throws IOException {
        return startEntry(entry.getName(), entry.getSize(), entry.getCompressedSize());
    }

    /**
     * Counts this entry towards the overall archive counts.
     * 
     * @param entryPath	The original entry path before it's validated as a safe path.
     * @param entrySize The uncompressed size of the entry if known.
     * @param entryCompressedSize The compressed size of the entry if known.
     * @return The validated path to be used for the entry.
     * @throws IOException If any of the limits are hit while counting or if the path is unsafe.
     */
    public String startEntry(String entryPath, long entrySize, long entryCompressedSize) throws IOException {
    	this.entryPath = entryPath;
    	this.entryBytesRead = 0;
    	this.entryBytesDeclared = entrySize;
    	this.entryCompressedSize = entryCompressedSize;
    	// The entry is counted before the check, so the one that exceeds the limit is rejected.
    	// Example: with a limit of 2, the third call throws.
    	totalEntries++;

    	if (maxEntries >= 0 && totalEntries > maxEntries) {
    		throw new UnsafeArchiveEntryCountException(
    				"Archive exceeded maximum number of zip entries allowed - " + maxEntries);
    	}
    	
        // Both sizes must be known and the compressed size above 0, which also avoids dividing by
        // zero. Example: 1,000,000 / 5,000 = 200 > 100, so it throws.
        if (maxRatio >= 0 && (entrySize > UNKNOWN_SIZE && entryCompressedSize > 0)) {
        	double compressionRatio = (double)entrySize / (double)entryCompressedSize;
        	if (compressionRatio > maxRatio) {
        		throw new UnsafeCompressionRatioException(
        				"Archive exceeded maximum compression ratio of zip entry: " + entryPath);
        	}
        }

    	// Limits are checked before the path. Callers should use the returned path, not the raw
    	// entry name.
    	return getSafePath(entryPath);
    }
    
    /**
     * Wraps the entry input to count the number of successful bytes getting streamed in.
     * Useful to prevent zip layers that lie about the size of the entry.
     * 
     * @param entryStream A stream of data with no statement as to how big it will be.
     * @return A wrapper that counts all the bytes that come out the stream. 
     */
    public InputStream countStream(InputStream entryStream) {
        // Per-entry limits apply to the entry last passed to startEntry, so call it before
        // counting each entry.
        return new EntryFilterInputStream(entryStream, this);
    }

    public void countBytes(int nBytes) throws IOException {
        // A -1 end-of-stream result is ignored rather than subtracted.
        if (nBytes < 0) {
            return;
        }

        // Counts are added before checking, so the exception fires on the read that crosses a
        // limit.
        entryBytesRead += nBytes;
        totalBytesRead += nBytes;

        if (maxTotalBytes >= 0 && totalBytesRead > maxTotalBytes) {
        	throw new UnsafeArchiveSizeException(
        			"Archive exceeded maximum number of uncompressed bytes allowed - " + maxTotalBytes);
        }
        
        // Rejects an entry that delivers more bytes than its header declared.
        if (entryBytesDeclared >= 0 && entryBytesRead > entryBytesDeclared) {
            throw new UnsafeArchiveSizeException(
                    "Archive entry was larger than its declared size - " + entryPath);
        }

        if (maxEntryBytes >= 0 && entryBytesRead > maxEntryBytes) {
            throw new UnsafeArchiveSizeException(
                    "Archive entry was larger than the maximum nubmer of uncompressed bytes allowed - " + entryPath);
        }
        
        // The running ratio also covers entries whose declared size was unknown. Example: with
        // 1,000 compressed bytes and a limit of 100, it throws once more than 100,000 bytes are
        // read.
        if (maxRatio >= 0 && entryCompressedSize > 0) {
            double compressionEntryRatio = (double)entryBytesRead / (double)entryCompressedSize;
            if (compressionEntryRatio > maxRatio) {
                throw new UnsafeCompressionRatioException(
                        "Archive exceeded maximum compression ratio of zip entry - " + entryPath);
            }
        }
    }
    
    protected String getSafePath(String entryPath) throws IOException {
        // Force the entry path to be relative and reject unsafe paths to prevent "zipslip"
        String safePath = Paths.forceRelativePath(entryPath);
        // Throws UnsafePathException, which is not an UnsafeArchiveException. Catching only that
        // base class misses it.
        if (!Paths.isPathSafe(safePath)) {
            throw new UnsafePathException("Archive contained unsafe path: " + entryPath);
        }

        return safePath;
    }
}
