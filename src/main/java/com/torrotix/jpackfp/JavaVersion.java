/*
 * Ordered Java releases 8 to 21 with UNKNOWN first, converted to and from version strings,
 * class-file major versions and release numbers by ordinal arithmetic anchored at JAVA8. Values
 * above the newest constant clamp to it and values below JAVA8 clamp to UNKNOWN, so the constants
 * must stay contiguous and ascending.
 */
package com.torrotix.jpackfp;

public enum JavaVersion {
    UNKNOWN,

    JAVA8,
    JAVA9,
    JAVA10,
    JAVA11,
    JAVA12,
    JAVA13,
    JAVA14,
    JAVA15,
    JAVA16,
    JAVA17,
    JAVA18,
    JAVA19,
    JAVA20,
    JAVA21;

    /**
     * values() returns a new array on every call, so one copy is cached for index lookups.
     */
    private static final JavaVersion[] valuesCopy = values();

    private static final int MIN_ORDINAL = 0;

    private static final int MAX_ORDINAL = valuesCopy.length - 1;

    /**
     * Class-file major version of Java 8; each later release adds one.
     */
    private static final int MIN_BYTECODE_VERSION = 52;

    static final int ENUM_COUNT = valuesCopy.length;

    private static final JavaVersion MIN_KNOWN_VERSION = JavaVersion.JAVA8;

    private static final int MIN_KNOWN_VERSION_NUMBER = 8;

    public static final JavaVersion MAX_KNOWN_VERSION = valuesCopy[ENUM_COUNT - 1];

    /**
     * Of the strings starting with "1.", only "1.8" and "1.8.*" give JAVA8. Otherwise the text
     * before the first dot is parsed: "17.0.2" gives 17 - 8 + 1 = ordinal 10, which is JAVA17;
     * "25" clamps to JAVA21; "7" or non-numeric text such as "21-ea" gives ordinal 0, which is
     * UNKNOWN.
     */
    public static JavaVersion parseVersion(String version) {
        // Java 8 and earlier: 1.{major}
        if (version.startsWith("1.")) {
            if (!version.equals("1.8") && !version.startsWith("1.8.")) {
                return UNKNOWN;
            }
            return JAVA8;
        }
        // Java 9 and later: {major}.{minor}.{security}
        int dot = version.indexOf('.');
        if (dot != -1) {
            version = version.substring(0, dot);
        }
        int ordinal = 0;
        try {
            ordinal = Integer.parseInt(version) -MIN_KNOWN_VERSION_NUMBER +MIN_KNOWN_VERSION.ordinal();
        }
        catch (NumberFormatException ignore) {}

        return valuesCopy[clampOrdinal(ordinal)];
    }

    /**
     * Only minor 0 is accepted. Major 61 gives 61 - 52 + 1 = ordinal 10, which is JAVA17, and
     * majors below 52 clamp to UNKNOWN.
     */
    public static JavaVersion getFromByteCodeVersion(int major, int minor) {
        if (minor != 0) {
            return UNKNOWN;
        }
        return valuesCopy[clampOrdinal(major - MIN_BYTECODE_VERSION +MIN_KNOWN_VERSION.ordinal())];
    }

    private static int clampOrdinal(int ordinal) {
        if (ordinal < MIN_ORDINAL) {
            ordinal = MIN_ORDINAL;
        }
        if (ordinal > MAX_ORDINAL) {
            ordinal = MAX_ORDINAL;
        }
        return ordinal;
    }

    /**
     * Reverses the ordinal mapping: JAVA17 has ordinal 10, so 10 - 1 + 8 = 17.
     */
    public int getJavaVersionNumber() {
        if (this == UNKNOWN) {
            return 0;
        }
        return ordinal() - MIN_KNOWN_VERSION.ordinal() +MIN_KNOWN_VERSION_NUMBER;
    }

    public String getDisplay() {
        int number = getJavaVersionNumber();
        // The newest constant also stands for every clamped later release, hence the suffix, as in
        // "21+".
        if (isMaxKnownVersion()) {
            return number +"+";
        }
        else {
            return String.valueOf(number);
        }
    }

    public boolean isMaxKnownVersion() {
        return this == MAX_KNOWN_VERSION;
    }

    /**
     * Uses declaration order, so UNKNOWN ranks below every release.
     */
    public boolean isAtLeast(JavaVersion version) {
        return compareTo(version) >= 0;
    }
}
