/*
 * Holds the read-only pass and fail lists of a connection test run and decides whether enough
 * paths passed.
 */
package com.torrotix.air.agent.comm.test;

import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestFail;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestPass;

import java.util.Collections;
import java.util.List;

public class WebSocketConfigTestResult {

    private final List<TestPass> passes;

    private final List<TestFail> fails;

    WebSocketConfigTestResult(
            List<TestPass> passes,
            List<TestFail> fails)
    {
        // These are views, not copies, so later additions to the underlying lists show through.
        this.passes = Collections.unmodifiableList(passes);
        this.fails = Collections.unmodifiableList(fails);
    }

    public List<TestPass> getPasses() {
        return passes;
    }

    public List<TestFail> getFails() {
        return fails;
    }

    public boolean isPassThresholdReached(int threshold) {
        // A threshold of zero demands no failures at all, while a positive one counts passes only.
        // For example, 2 passes out of 3 paths meet threshold 2 even with 1 failure.
        if (threshold < 0) {
            throw new IllegalArgumentException();
        } else if (threshold == 0) {
            return getFails().isEmpty();
        } else {
            return getPasses().size() >= threshold;
        }
    }

}
