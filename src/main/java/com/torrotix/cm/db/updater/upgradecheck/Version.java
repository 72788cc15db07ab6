package com.torrotix.cm.db.updater.upgradecheck;

/**
 * Wrapper for a version of the program we're checking.
 */
public class Version implements Comparable<Version> {
    private String versionName;
    private boolean current;
    private long computedVersion;

    public Version(String versionName) {
        this.computedVersion = convertVersionNumberToInt(versionName);
        this.versionName = versionName;
    }

    /**
     * Converts a version number into an integer for comparison purposes.
     * Each of up to three parts takes 10 bits, the first part in the highest bits.
     */
    private long convertVersionNumberToInt(String version) {
        // split drops trailing empty parts, so "5.1." is read as "5.1".
        String[] parts = version.split("\\.");
        if (parts.length > 3 || parts.length < 1) {
            throw new IllegalArgumentException(
                    String.format("Invalid version: %s. Versions must be at least 1 number and no more than 3.",
                                  version));
        }
        long result = 0;
        for (int i = 0; i < parts.length; i++) {
            // Non-numeric parts such as "5.x" make parseInt throw NumberFormatException.
            int part = Integer.parseInt(parts[i]);
            if (part >= 1024 || part < 0) {
                throw new IllegalArgumentException("Malformed version passed: " + version);
            }
            // Example: "5.1.2" gives 5<<20 | 1<<10 | 2 = 5243906, while "5.1" gives 5243904, the
            // same as "5.1.0". A part above 1023 would spill into the next field, hence the range
            // check.
            result |= (part << ((2 - i) * 10));
        }
        return result;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Returns the computed version of this Version object.
     */
    public long getComputedVersion() {
        return computedVersion;
    }

    @Override
    public int compareTo(Version o) {
        // Ordering uses the computed number, but equals and hashCode use the text, so "5.1" and
        // "5.1.0" compare as 0 yet are not equal.
        return Long.compare(getComputedVersion(), o.getComputedVersion());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        Version other = (Version) o;
        return other.getVersionName().equals(this.getVersionName());
    }

    @Override
    public int hashCode() {
        return this.versionName.hashCode();
    }
}
