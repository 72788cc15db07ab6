/*
 * Serves requests about java homes: the active JVM's home, the configured home and the members of
 * a java homes directory. Active and configured homes are mapped to their canonical directory
 * members when possible. An active member is merged so that it keeps the running JVM's vendor,
 * version and usability. Listing, adding and deleting members go through JavaHomesDirectory.
 * Deletion refuses members that the active or configured home occupies. Membership checks use the
 * tree-overlap rule, and the configured-versus-active check for non-members uses the looser
 * tree-separation rule.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.commons.util.StringUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

// Callers synchronize access to managed java homes using the lock from getLock();
// this class does not take it itself.
public class JavaHomeHelper {
    private static final Logger log =
            Logger.getLogger(JavaHomeHelper.class);

    private final JavaPackageFactory javaPackageFactory;
    private final JavaHomesDirectory javaHomesDirectory;
    private final JavaHomeConfig javaHomeConfig;
    private final JavaHomeFactory javaHomeFactory;
    private final Lock lock;

    public JavaHomeHelper(
            JavaPackageFactory javaPackageFactory,
            JavaHomesDirectory javaHomesDirectory,
            JavaHomeConfig javaHomeConfig,
            JavaHomeFactory javaHomeFactory,
            Lock lock) {
        this.javaPackageFactory = Objects.requireNonNull(javaPackageFactory);
        this.javaHomesDirectory = Objects.requireNonNull(javaHomesDirectory);
        this.javaHomeConfig = Objects.requireNonNull(javaHomeConfig);
        this.javaHomeFactory = Objects.requireNonNull(javaHomeFactory);
        this.lock = Objects.requireNonNull(lock);
    }

    // Leaves all dependencies null; for subclasses that stub the protected methods.
    protected JavaHomeHelper(int dummy) {
        javaPackageFactory = null;
        javaHomesDirectory = null;
        javaHomeConfig = null;
        javaHomeFactory = null;
        lock = null;
    }

    public JavaHomeConfigInfo getJavaHomeConfigInfo() {
        return new JavaHomeConfigInfo(
                getActiveJavaInfo(),
                getConfiguredJavaInfo());
    }

    /**
     * Falls back to the raw active home when it is not a directory member or the lookup fails, so
     * this call never throws.
     */
    protected AgentJavaInfo getActiveJavaInfo() {
        JavaHome active = javaHomeConfig.getActive();
        return getCanonicalActiveMemberWithNoException(active)
                .orElse(active)
                .toAgentJavaInfo();
    }

    protected Optional<AgentJavaInfo> getConfiguredJavaInfo() {
        return getConfiguredJavaHome()
                .map(JavaHome::toAgentJavaInfo);
    }

    public JavaHome setConfiguredJavaHome(Path javaHomePath) throws IOException {
        JavaHome newJavaHome;
        // An absolute path is built by the factory with a shallow search and is not checked
        // against the directory, so it may point anywhere.
        if (javaHomePath.isAbsolute()) {
            // NB: a relative path could be a name, which can be resolved as a packaged java home
            newJavaHome = javaHomeFactory.createWithShallowSearch(javaHomePath.normalize());
        } else {
            // Rejects paths such as the empty path, whose last element is empty.
            Path javaHomeName = javaHomePath.getFileName();
            if (javaHomeName == null || javaHomeName.toString().isEmpty()) {
                throw new BadJavaHomeException(String.format(
                        "java home path has no name: path=[%s]", javaHomePath));
            }
            // The whole relative string is used as the member name, not just its last element, so
            // "a/b" passes the check above but is looked up as "a/b".
            newJavaHome = javaHomesDirectory.getMemberByName(javaHomePath.toString())
                    .orElseThrow(() -> new BadJavaHomeException(String.format(
                            "java home not found: name=[%s]", javaHomePath)));
        }
        // Configuration is updated only after the home has been resolved; a lookup failure leaves
        // the previous setting in place.
        javaHomeConfig.setConfigured(newJavaHome);
        return newJavaHome;
    }

    public JavaHomeList getJavaHomeList() throws IOException {
        List<JavaHome> members = javaHomesDirectory.getMembers();
        Optional<JavaHome> activeMember = getActiveJavaHomeDirectoryMember();
        Optional<JavaHome> configuredMember = getConfiguredJavaHomeDirectoryMember();
        // Swaps the directory's entry for the merged active member, so the list shows the running
        // JVM's vendor, version and usability.
        replaceActiveMember(members, activeMember);
        return new JavaHomeList(
                javaHomesDirectory.getLocation(),
                Collections.unmodifiableList(members),
                activeMember,
                configuredMember);
    }

    public JavaHome addJavaHomeListMember(Path packageFile) throws IOException {
        JavaPackage javaPackage = javaPackageFactory.create(packageFile);
        return javaHomesDirectory.addMember(javaPackage);
    }

    public void deleteJavaHomeListMembers(List<String> memberNames) throws IOException {
        // Holding the config lock keeps the active and configured members, read just below,
        // consistent with the deletions.
        synchronized (javaHomeConfig.getConfigLock()) {
            JavaHome activeMember = getActiveJavaHomeDirectoryMember().orElse(null);
            JavaHome configuredMember = getConfiguredJavaHomeDirectoryMember().orElse(null);
            List<JavaHome> membersToDelete = new ArrayList<>();
            // Every name is checked before anything is deleted, so one in-use name aborts the
            // whole batch with nothing removed.
            for (String name : memberNames) {
                Optional<JavaHome> optionalMember = javaHomesDirectory.getMemberByName(name);
                if (optionalMember.isPresent()) {
                    JavaHome member = optionalMember.get();
                    // When there is no active or configured member, the null side makes
                    // isSameMember false for a non-null member, so only real overlaps block
                    // deletion.
                    if (isSameMember(activeMember, member)
                            || isSameMember(configuredMember, member)) {
                        throw new JavaHomeInUseException(String.format(
                                "member in use: name=[%s]", name));
                    }
                    membersToDelete.add(member);
                } else {
                    log.info(String.format(
                            "Skipping deletion of unrecognized member: name=[%s]",
                            StringUtil.escapeJava(name)));
                }
            }
            for (JavaHome member : membersToDelete) {
                javaHomesDirectory.deleteMember(member);
            }
        }
    }

    public void deleteJavaHomeListMember(String memberName) throws IOException {
        deleteJavaHomeListMembers(Collections.singletonList(memberName));
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * Looser than isSameMember: it matches homes up to three levels apart. Both are protected so
     * subclasses can replace the comparison.
     */
    protected boolean isSameNonMember(JavaHome left, JavaHome right) throws IOException {
        return javaHomeFactory.isSameUsingTreeSeparationHeuristic(left, right);
    }

    protected boolean isSameMember(JavaHome left, JavaHome right) throws IOException {
        return javaHomeFactory.isSameUsingTreeOverlapHeuristic(left, right);
    }

    private Optional<JavaHome> getActiveJavaHomeDirectoryMember() throws IOException {
        return getCanonicalActiveMember(javaHomeConfig.getActive());
    }

    private Optional<JavaHome> getConfiguredJavaHomeDirectoryMember() throws IOException {
        return getCanonicalConfiguredMember(javaHomeConfig.getConfigured());
    }

    /**
     * Only homes that resolve to a directory member are merged, taking name and paths from the
     * member and runtime details from the active record.
     */
    private Optional<JavaHome> getCanonicalActiveMember(JavaHome active) throws IOException {
        return javaHomesDirectory.getCanonicalMember(active)
                .map(canonActive -> javaHomeFactory.merge(canonActive, active));
    }

    private Optional<JavaHome> getCanonicalConfiguredMember(
            Optional<JavaHome> config) throws IOException {
        if (!config.isPresent()) {
            return config;
        }
        Optional<JavaHome> configMember = javaHomesDirectory.getCanonicalMember(config.get());
        if (!configMember.isPresent()) {
            return configMember;
        }
        // If the configured member is the active one, the merged active record is returned so it
        // carries the running JVM's details.
        Optional<JavaHome> activeMember = getActiveJavaHomeDirectoryMember();
        if (activeMember.isPresent() && isSameMember(activeMember.get(), configMember.get())) {
            return activeMember;
        }
        return configMember;
    }

    private void replaceActiveMember(
            List<JavaHome> members,
            Optional<JavaHome> activeMember) {
        if (activeMember.isPresent()) {
            JavaHome active = activeMember.get();
            String activeName = active.getName();
            for (ListIterator<JavaHome> i = members.listIterator(); i.hasNext(); ) {
                JavaHome member = i.next();
                // Matching is by name and stops at the first hit, so at most one entry is
                // replaced.
                if (member.getName().equals(activeName)) {
                    i.set(active);
                    break;
                }
            }
        }
    }

    /**
     * Order of preference: the canonical configured member first. Next, the raw configured home
     * when the active JVM is itself a member or the two are unrelated. Last, the active home when
     * both are non-members lying within three levels of each other. An IOException anywhere yields
     * empty.
     */
    private Optional<JavaHome> getConfiguredJavaHome() {
        try {
            Optional<JavaHome> config = javaHomeConfig.getConfigured();
            if (!config.isPresent()) {
                return config;
            }
            Optional<JavaHome> configMember = getCanonicalConfiguredMember(config);
            if (configMember.isPresent()) {
                return configMember;
            }
            JavaHome active = javaHomeConfig.getActive();
            if (getCanonicalActiveMemberWithNoException(active).isPresent()) {
                return config;
            }
            if (!isSameNonMember(active, config.get())) {
                return config;
            }
            // The configured path is close enough to the running JVM's tree to be treated as that
            // JVM, so its record, with vendor and version, is reported instead.
            return Optional.of(active);
        } catch (IOException e) {
            log.error("Error getting configured java home", e);
            return Optional.empty();
        }
    }

    private Optional<JavaHome> getCanonicalActiveMemberWithNoException(JavaHome active) {
        try {
            return getCanonicalActiveMember(active);
        } catch (IOException e) {
            log.error(String.format(
                    "Error getting canonical java home for active JVM:"
                            + " javahomes=%s active=%s",
                    javaHomesDirectory.getLocation(),
                    active.getLocation()),
                    e);
            return Optional.empty();
        }
    }
}
