package com.torrotix.commons.detection;

/**
 * Run in a candidate JVM to report its version: prints the feature release number (e.g. "17") on
 * standard output. Kept free of dependencies so it can run with only its own class on the class
 * path; a JVM too old for this class file fails with UnsupportedClassVersionError, which the
 * caller reads as "too old".
 */
public final class GetJavaFeatureVersion {

    private GetJavaFeatureVersion() {
    }

    public static void main(String[] args) {
        System.out.println(Runtime.version().feature());
    }
}
