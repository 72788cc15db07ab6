/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * A session with a cloud provisioning service: connect first, then list or look up cloud groups,
 * IP groups, environment profiles and virtual system patterns, or delete a virtual system. The
 * stand-in cannot reach any cloud service, so connect always fails and the other calls refuse
 * because the session is not connected.
 */
package com.ibm.ccl.iwd.internal;

import com.ibm.ccl.iwd.internal.resources.CloudGroup;
import com.ibm.ccl.iwd.internal.resources.EnvironmentProfile;
import com.ibm.ccl.iwd.internal.resources.IpGroup;
import com.ibm.ccl.iwd.internal.resources.VirtualSystemPattern;

import java.io.IOException;
import java.util.List;

public interface IIWDService {

    void connect(String url, String user, String password) throws IOException;

    void deleteVirtualSystem(long virtualSystemId) throws IOException;

    List<CloudGroup> getCloudGroups() throws IOException;

    CloudGroup getCloudGroup(long cloudGroupId) throws IOException;

    List<IpGroup> getIpGroups() throws IOException;

    List<EnvironmentProfile> getEnvironmentProfiles() throws IOException;

    EnvironmentProfile getEnvironmentProfile(long environmentProfileId) throws IOException;

    List<VirtualSystemPattern> getVirtualSystemPatterns() throws IOException;
}
