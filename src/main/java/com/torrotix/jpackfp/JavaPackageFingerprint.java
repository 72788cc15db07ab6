/*
 * Immutable value describing a Java package by package format, OS, CPU and Java version, plus an
 * optional free-form detail. Equality, hashing and isKnown use only the four enum fields, so a
 * result from unsupportedWithDetail equals UNSUPPORTED whatever its detail is.
 */
package com.torrotix.jpackfp;

import java.util.Arrays;
import java.util.Objects;

public class JavaPackageFingerprint {
    public static final JavaPackageFingerprint UNSUPPORTED = new JavaPackageFingerprint(PackageFormat.UNKNOWN, OS.UNKNOWN, CPU.UNKNOWN, JavaVersion.UNKNOWN, null);

    /**
     * Returns a new instance on each call; detail may be null.
     */
    public static final JavaPackageFingerprint unsupportedWithDetail(Object detail) {
        return new JavaPackageFingerprint(PackageFormat.UNKNOWN, OS.UNKNOWN, CPU.UNKNOWN, JavaVersion.UNKNOWN, detail);
    }

    private final PackageFormat packageFormat;
    private final OS os;
    private final CPU cpu;
    private final JavaVersion version;
    private final Object detail;

    /**
     * The four classification fields must be non-null or NullPointerException is thrown; only
     * detail may be null.
     */
    public JavaPackageFingerprint(PackageFormat packageFormat, OS os, CPU cpu, JavaVersion version, Object detail) {
        this.packageFormat = Objects.requireNonNull(packageFormat);
        this.os = Objects.requireNonNull(os);
        this.cpu = Objects.requireNonNull(cpu);
        this.version = Objects.requireNonNull(version);
        this.detail = detail;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof JavaPackageFingerprint) {
            JavaPackageFingerprint rhs = (JavaPackageFingerprint) obj;
            // Enum constants can be compared by reference; detail is not compared.
            return getPackageFormat() == rhs.getPackageFormat() && getOs() == rhs.getOs() && getCpu() == rhs.getCpu() && getVersion() == rhs.getVersion();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always get equal
        // hashes.
        return Arrays.hashCode(new Object[]{getPackageFormat(), getOs(), getCpu(), getVersion()});
    }

    /**
     * True only when none of the four fields is UNKNOWN; a single unknown field makes the whole
     * fingerprint unknown.
     */
    public boolean isKnown() {
        return getPackageFormat() != PackageFormat.UNKNOWN && getOs() != OS.UNKNOWN && getCpu() != CPU.UNKNOWN && getVersion() != JavaVersion.UNKNOWN;
    }

    public PackageFormat getPackageFormat() {
        return packageFormat;
    }

    public OS getOs() {
        return os;
    }

    public CPU getCpu() {
        return cpu;
    }

    public JavaVersion getVersion() {
        return version;
    }

    public Object getDetail() {
        return detail;
    }

    /**
     * Joins the four values with slashes; the version part is the constant name, such as JAVA17.
     */
    String getTestLabel() {
        return String.format("%s/%s/%s/%s", getPackageFormat(), getOs(), getCpu(), getVersion());
    }

    @Override
    public String toString() {
        return String.format("JavaPackageFingerprint{pkg=%s os=%s cpu=%s version=%s}", getPackageFormat(), getOs(), getCpu(), getVersion());
    }
}
