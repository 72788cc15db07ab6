package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds one snapshot of a Java homes directory: its members plus the active and configured
 * members. The two Optionals are independent: either may be empty, and both may name the same
 * member.
 */
public class JavaHomeList {
    /**
     * Path of the Java homes directory.
     */
    private final Path directory;
    
    /**
     * The Java homes in the Java home list.
     */
    private final List<JavaHome> members;
    
    /**
     * The active Java home list member from the given Java home list, if any.
     */
    private final Optional<JavaHome> activeMember;
    
    /**
     * The configured Java home list member from the given Java home list, if
     * any.
     */
    private final Optional<JavaHome> configuredMember;

    /**
     * Creates an instance.
     * @param directory The path of the Java homes directory.
     * @param members The Java homes in the Java home list.
     * @param activeMember The active Java home list member, if any.
     * @param configuredMember The configured Java home list member, if any.
     */
    public JavaHomeList(
            Path directory,
            List<JavaHome> members,
            Optional<JavaHome> activeMember,
            Optional<JavaHome> configuredMember) {
        this.directory = directory;
        // Each field is assigned before its null check, but a null argument still throws
        // NullPointerException, so no instance ever holds a null field.
        Objects.requireNonNull(directory);
        
        this.members = members;
        Objects.requireNonNull(members);
        
        this.activeMember = activeMember;
        Objects.requireNonNull(activeMember);
        
        this.configuredMember = configuredMember;
        Objects.requireNonNull(configuredMember);
    }

    /**
     * Gets the path of the Java homes directory.
     * @return A non-{@code null} value.
     */
    public Path getDirectory() {
        return this.directory;
    }

    /**
     * Gets the Java home members from the Java home directory, if any.
     * @return A non-{@code null} value. Could be empty.
     */
    public List<JavaHome> getMembers() {
        return this.members;
    }

    /**
     * Gets the active Java home list member from the given Java home list, if
     * any.
     * @return A non-{@code null} value. Could be empty.
     */
    public Optional<JavaHome> getActiveMember() {
        return this.activeMember;
    }
    
    /**
     * Gets the configured Java home list member from the given Java home list,
     * if any.
     * @return A non-{@code null} value. Could be empty.
     */
    public Optional<JavaHome> getConfiguredMember() {
        return this.configuredMember;
    }
    
    /**
     * Converts this instance to a Java home list.
     * @return A non-{@code null} value.
     */
    public JavaHomeInfoList toJavaHomeInfoList() {
        // Builds the full message and keeps only its info list, so both conversions always agree
        // on member content and order.
        return toJavaInstallListMessage().getJavaHomeInfoList();
    }
    
    /**
     * Converts this instance to a Java home list message.
     * @return A non-{@code null} value.
     */
    public JavaHomeListMessage toJavaInstallListMessage() {
        JavaHomeListMessage msg = new JavaHomeListMessage();
        
        msg.setDirectory(getDirectory().toString());
        // Members appear in the message in list order.
        msg.setMembers(getMembers().stream()
                .map(JavaHome::toJavaHomeInfo)
                .collect(Collectors.toList()));
        
        // Active and configured members are sent by name only. When either is empty its setter is
        // never called, and the message keeps its own default for that field.
        getActiveMember()
            .map(JavaHome::getName)
            .ifPresent(msg::setActive);
        getConfiguredMember()
            .map(JavaHome::getName)
            .ifPresent(msg::setConfigured);
        
        return msg;
    }
}
