/*
 * Result of the fast tester that carries only pass or fail: it holds an optional failure, never
 * reports vendor or version, and getFailure may be called only when the test failed.
 */
package com.torrotix.air.agent.javahome;

import java.util.Objects;
import java.util.Optional;

public class JavaHomeFastTestResult implements JavaHomeTestResult {
    private final BadJavaHomeException failure;

    public JavaHomeFastTestResult() {
        this.failure = null;
    }

    public JavaHomeFastTestResult(BadJavaHomeException failure) {
        this.failure = Objects.requireNonNull(failure);
    }

    @Override
    public boolean isValid() {
        return failure == null;
    }

    @Override
    public Optional<String> getVendor() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getVersion() {
        return Optional.empty();
    }

    @Override
    public BadJavaHomeException getFailure() {
        // A passing result has no failure to return, so asking for one is a state error rather
        // than a null return.
        if (isValid()) {
            throw new IllegalStateException();
        }
        return failure;
    }
}
