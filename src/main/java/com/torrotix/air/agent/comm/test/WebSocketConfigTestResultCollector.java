/*
 * Listener that records every pass and fail and always asks the tester to continue, so all paths
 * are tried. The result is created once over the live lists and fills in as callbacks arrive; read
 * it after testing finishes.
 */
package com.torrotix.air.agent.comm.test;

import java.util.ArrayList;
import java.util.List;

public class WebSocketConfigTestResultCollector implements WebSocketConfigTestListener {

    private final List<TestPass> passes;

    private final List<TestFail> fails;

    private final WebSocketConfigTestResult result;

    public WebSocketConfigTestResultCollector() {
        this.passes = new ArrayList<>();
        this.fails = new ArrayList<>();
        this.result = new WebSocketConfigTestResult(passes, fails);
    }

    @Override
    public void before(TestInfo test) {
        // Nothing to do.
    }

    @Override
    public boolean pass(TestPass pass) {
        passes.add(pass);
        return true;
    }

    @Override
    public boolean fail(TestFail fail) {
        fails.add(fail);
        return true;
    }

    public WebSocketConfigTestResult getResult() {
        return result;
    }

}
