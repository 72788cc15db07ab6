/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * Hands out cloud provisioning sessions. Each session's connect throws an IOException saying the
 * cloud service is not reachable, and every other call on a session that is not connected throws
 * an IOException too, so callers report the cloud as unreachable.
 */
package com.ibm.ccl.iwd.internal;

import com.ibm.ccl.iwd.internal.resources.CloudGroup;
import com.ibm.ccl.iwd.internal.resources.EnvironmentProfile;
import com.ibm.ccl.iwd.internal.resources.IpGroup;
import com.ibm.ccl.iwd.internal.resources.VirtualSystemPattern;

import java.io.IOException;
import java.util.List;

public final class IWDServiceProvider {

    private static final IWDServiceProvider INSTANCE = new IWDServiceProvider();

    private IWDServiceProvider() {
    }

    public static IWDServiceProvider getInstance() {
        return INSTANCE;
    }

    /**
     * @return a new, unconnected session
     */
    public IIWDService createService() {
        return new UnreachableService();
    }

    private static final class UnreachableService implements IIWDService {
        private String url;

        @Override
        public void connect(String url, String user, String password) throws IOException {
            this.url = url;
            throw new IOException("The cloud provisioning service at " + url + " is not reachable: "
                    + "this build has no cloud provisioning client");
        }

        private IOException notConnected() {
            return new IOException("Not connected to a cloud provisioning service"
                    + (url == null ? "" : " (" + url + " is not reachable)"));
        }

        @Override
        public void deleteVirtualSystem(long virtualSystemId) throws IOException {
            throw notConnected();
        }

        @Override
        public List<CloudGroup> getCloudGroups() throws IOException {
            throw notConnected();
        }

        @Override
        public CloudGroup getCloudGroup(long cloudGroupId) throws IOException {
            throw notConnected();
        }

        @Override
        public List<IpGroup> getIpGroups() throws IOException {
            throw notConnected();
        }

        @Override
        public List<EnvironmentProfile> getEnvironmentProfiles() throws IOException {
            throw notConnected();
        }

        @Override
        public EnvironmentProfile getEnvironmentProfile(long environmentProfileId) throws IOException {
            throw notConnected();
        }

        @Override
        public List<VirtualSystemPattern> getVirtualSystemPatterns() throws IOException {
            throw notConnected();
        }
    }
}
