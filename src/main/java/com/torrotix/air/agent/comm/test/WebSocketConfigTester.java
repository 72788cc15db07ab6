/*
 * Tests every connection path of an agent configuration in order. For each path it asks the
 * server, over a fresh API client, to validate that path for the agent id and verification id.
 * Results go to a listener: before is called first, then pass or fail, and a false answer stops
 * the loop. Tester is a per-call helper holding the arguments, so the outer class itself keeps
 * only the client factory.
 */
package com.torrotix.air.agent.comm.test;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestFail;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestInfo;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestPass;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class WebSocketConfigTester {

    private final ApiClientFactory apiClientFactory;

    public WebSocketConfigTester(ApiClientFactory apiClientFactory) {
        this.apiClientFactory = apiClientFactory;
        requireNonNull(apiClientFactory);
    }

    public void test(String verifyId, WebAgentCommConfig config, WebSocketConfigTestListener listener) {
        // A new Tester per call keeps separate runs from sharing state.
        new Tester(verifyId, config, listener).test();
    }


    class Tester {

        private final String verifyId;

        private final WebAgentCommConfig config;

        private final WebSocketConfigTestListener listener;

        private final AgentId agentId;

        Tester(
                String verifyId,
                WebAgentCommConfig config,
                WebSocketConfigTestListener listener)
        {
            this.verifyId = verifyId;
            requireNonNull(verifyId);
            this.config = config;
            requireNonNull(config);
            this.listener = listener;
            requireNonNull(listener);

            // The agent id comes from the configuration being tested, not from a separate
            // argument.
            this.agentId = config.getAgentId();
        }

        void test() {
            List<ServerConnectionPath> paths = config.getConnectionPaths();
            // An empty path list means no callbacks at all.
            for (ServerConnectionPath path : paths) {
                if (!testPath(path)) {
                    break;
                }
            }
        }

        private boolean testPath(ServerConnectionPath path) {
            final TestInfo test = new TestInfo(config, path, verifyId);

            listener.before(test);

            Throwable exception = null;
            // The client is closed after each validation, and a throw from creating, validating or
            // closing it counts as a failure of this path.
            try (ApiClient client = createApiClient()) {
                client.validateAgentConnectionPath(agentId, path, verifyId);
            } catch (Throwable t) {
                exception = t;
            }

            if (exception == null) {
                return listener.pass(new TestPass(test));
            } else {
                return listener.fail(new TestFail(test, exception));
            }
        }

        private ApiClient createApiClient() throws Exception {
            // The connection info is fixed; the path under test is handed separately to
            // validateAgentConnectionPath.
            final ServerConnectionInfo ignoredInfo = new ServerConnectionInfo(
                    Collections.singletonList(URI.create("wss://ignored.example.org:7919")),
                    Collections.emptyList());
            return apiClientFactory.create(
                    ignoredInfo,
                    config,
                    2,
                    2);
        }

    }

}
