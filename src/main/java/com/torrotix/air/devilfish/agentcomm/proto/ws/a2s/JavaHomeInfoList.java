package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Java homes in a directory.
 */
public class JavaHomeInfoList
        implements Cloneable {
    // instance data
    private String directory;
    private List<JavaHomeInfo> members;
    /**
     * active and configured hold names of Java homes. Nothing here checks that either matches a
     * member's name.
     */
    private String active;
    private String configured;

    /**
     * Return the directory of the Java homes.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Set the directory of the Java homes.
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Return the Java homes.
     */
    public List<JavaHomeInfo> getMembers() {
        return members;
    }

    /**
     * Set the Java homes.
     */
    public void setMembers(List<JavaHomeInfo> members) {
        this.members = members;
    }

    /**
     * Return the name of the active Java home if any.
     */
    public String getActive() {
        return active;
    }

    /**
     * Set the name of the active Java home.
     */
    public void setActive(String active) {
        this.active = active;
    }

    /**
     * Return the name of the configured Java home if any.
     */
    public String getConfigured() {
        return configured;
    }

    /**
     * Set the name of the configured Java home.
     */
    public void setConfigured(String configured) {
        this.configured = configured;
    }
    
    @Override
    public String toString() {
        // Shows only member names. A null members list prints as an empty list.
        List<String> names = new ArrayList<>();
        List<JavaHomeInfo> members = getMembers();
        if (members != null) {
            for (JavaHomeInfo member : members) {
                names.add(member.getName());
            }
        }
        
        return String.format(
            "{active=[%s] config=[%s] members=%s}",
            getActive(),
            getConfigured(),
            names);
    }

    @Override
    public JavaHomeInfoList clone() {
        try {
            JavaHomeInfoList clone = (JavaHomeInfoList) super.clone();
            List<JavaHomeInfo> members = clone.getMembers();
            if (members != null) {
                // Copies the list and clones each member, so the clone can be changed without
                // touching the original. The directory, active and configured strings are shared.
                members = new ArrayList<>(members);
                // A null element makes this throw NullPointerException, because clone is called on
                // each element.
                members.replaceAll(JavaHomeInfo::clone);
                clone.setMembers(members);
            }
            return clone;
        }
        catch (CloneNotSupportedException impossible) {
            // Cannot happen because the class implements Cloneable.
            throw new RuntimeException(impossible);
        }
    }
}
