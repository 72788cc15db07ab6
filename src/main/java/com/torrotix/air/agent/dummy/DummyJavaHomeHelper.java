/*
 * Reports the running JVM as both the active and the configured Java home and keeps no list of
 * extra homes. Adding a member yields null, deleting does nothing, and the list holds only the
 * running JVM's home with no members.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.javahome.JavaHome;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.agent.javahome.JavaHomeList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class DummyJavaHomeHelper extends JavaHomeHelper {
    
    public DummyJavaHomeHelper() {
        super(42);
    }

    @Override
    protected AgentJavaInfo getActiveJavaInfo() {
        // Filled from the running JVM's java.home, java.vendor and java.runtime.version system
        // properties, with a new object built on each call.
        AgentJavaInfo info = new AgentJavaInfo();
        info.setHome(System.getProperty("java.home"));
        info.setVendor(System.getProperty("java.vendor"));
        info.setVersion(System.getProperty("java.runtime.version"));
        return info;
    }

    @Override
    protected Optional<AgentJavaInfo> getConfiguredJavaInfo() {
        // Configured info is built the same way as active info, so the two never differ in
        // content.
        return Optional.of(getActiveJavaInfo());
    }

    @Override
    public JavaHome setConfiguredJavaHome(Path javaHome) throws IOException {
        // Nothing is stored: the home is named after the path's last element, so /opt/jdk17 gives
        // jdk17, and getActiveJavaInfo still reports the running JVM afterwards.
        return new JavaHome(javaHome.getFileName().toString(),
                javaHome,
                javaHome,
                Optional.empty(),
                Optional.empty(),
                true);
    }

    @Override
    public JavaHome addJavaHomeListMember(Path packageFile) throws IOException {
        return null;
    }

    @Override
    public void deleteJavaHomeListMembers(List<String> memberNames) throws IOException {
    }

    @Override
    public JavaHomeList getJavaHomeList() throws IOException {
        return new JavaHomeList(Paths.get(getActiveJavaInfo().getHome()), Collections.emptyList(), Optional.empty(), Optional.empty());
    }

    @Override
    protected boolean isSameNonMember(JavaHome left, JavaHome right) {
        // Together with isSameMember, this means no two homes ever compare as the same, whether
        // they are members or not.
        return false;
    }

    @Override
    protected boolean isSameMember(JavaHome left, JavaHome right) {
        return false;
    }
}
