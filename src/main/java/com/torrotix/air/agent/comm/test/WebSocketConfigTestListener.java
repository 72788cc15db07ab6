/*
 * Defines the callback contract for testing each connection path of a configuration, plus the
 * value types passed to it. For each path the tester calls before, then either pass or fail. The
 * boolean returned from pass or fail decides whether the remaining paths are tried. TestInfo names
 * the configuration, path and verification id under test; TestPass wraps it, and TestFail adds the
 * failure.
 */
package com.torrotix.air.agent.comm.test;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;

public interface WebSocketConfigTestListener {

    class TestInfo {

        private final WebAgentCommConfig config;

        private final ServerConnectionPath path;

        private final String verifyId;

        /**
         * All three arguments are required; a null one throws NullPointerException.
         */
        public TestInfo(WebAgentCommConfig config, ServerConnectionPath path, String verifyId) {
            this.config = config;
            requireNonNull(config);
            this.path = path;
            requireNonNull(path);
            this.verifyId = verifyId;
            requireNonNull(verifyId);
        }

        public WebAgentCommConfig getConfig() {
            return config;
        }

        public ServerConnectionPath getPath() {
            return path;
        }

        public String getVerifyId() {
            return verifyId;
        }

    }

    class TestPass {

        private final TestInfo test;

        public TestPass(TestInfo test) {
            this.test = test;
            requireNonNull(test);
        }

        public TestInfo getTest() {
            return test;
        }

    }

    class TestFail {

        private final TestInfo test;

        private final Throwable failure;

        /**
         * The failure is whatever the path validation threw, including errors, and must be
         * non-null.
         */
        public TestFail(TestInfo test, Throwable failure) {
            this.test = test;
            requireNonNull(test);
            this.failure = failure;
            requireNonNull(failure);
        }

        public TestInfo getTest() {
            return test;
        }

        public Throwable getFailure() {
            return failure;
        }

    }


    /**
     * Called before each path is validated; it returns nothing, so it cannot stop the run.
     */
    void before(TestInfo test);

    /**
     *
     * @param pass
     * @return return <code>true</code> to continue testing connections, otherwise <code>false</code>
     */
    boolean pass(TestPass pass);

    /**
     *
     * @param fail
     * @return return <code>true</code> to continue testing connections, otherwise <code>false</code>
     */
    boolean fail(TestFail fail);

}
