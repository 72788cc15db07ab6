/*
 * Defines the log rotation schedules, each giving a file-name suffix template and a regular
 * expression that matches the suffixes it produces. The two methods for the same constant have to
 * stay in step: a template whose output the regex rejects would leave rotated files that
 * pattern-based cleanup cannot find.
 */
package com.torrotix.ds.subsys.deploy.logging;

public enum RotationMode {

    SIZE,
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY;

    /**
     * Returns the suffix template with an index or date placeholder; SIZE uses an index, the
     * others use date patterns of growing coarseness.
     */
    public String getFormatString() {
        switch (this) {
        case SIZE:
            return ".%i";
        case HOURLY:
            return ".%d{yyyyMMdd-HH}";
        case DAILY:
            return ".%d{yyyyMMdd}";
        case WEEKLY:
            return ".%d{yyyy-ww}";
        case MONTHLY:
            return ".%d{yyyyMM}";
        default:
            // Reached only if a constant is added without a matching case here.
            throw new RuntimeException("BUG: unimplemented case: " + name());
        }
    }

    /**
     * Returns the regex counterpart of getFormatString for the same constant.
     */
    public String getFormatRegex() {
        switch (this) {
        case SIZE:
            // e.g., ".1"
            return "\\.\\d{1,2}";
        case HOURLY:
            // e.g., ".20100304-22"
            return "\\.\\d{8}-\\d{2}";
        case DAILY:
            // e.g., ".20100304"
            return "\\.\\d{8}";
        case WEEKLY:
            // e.g., ".2010-24"
            return "\\.\\d{4}-\\d{2}";
        case MONTHLY:
            // e.g., ".201003"
            return "\\.\\d{6}";
        default:
            throw new RuntimeException("BUG: unimplemented case: " + name());
        }
    }

}
