/*
 * Holds a JavaHomeInfoList as an AgentMessage and exposes the list's directory, members, active
 * and configured fields through delegating getters and setters. The list starts as an empty
 * instance, so these delegates work on a fresh message. After setJavaHomeInfoList(null), every
 * delegate throws NullPointerException.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.List;

/**
 * Encapsulates agent java home related information.
 */
public class JavaHomeListMessage
    extends AgentMessage {

    private JavaHomeInfoList javaHomeInfoList = new JavaHomeInfoList();

    public JavaHomeInfoList getJavaHomeInfoList() {
        return javaHomeInfoList;
    }
    
    /**
     * Replaces the whole list object, so values set earlier through the delegates are dropped. The
     * passed object is stored rather than cloned, so later changes to it show here.
     */
    public void setJavaHomeInfoList(JavaHomeInfoList javaHomeInfoList) {
        this.javaHomeInfoList = javaHomeInfoList;
    }

    public String getDirectory() {
        return javaHomeInfoList.getDirectory();
    }

    public void setDirectory(String directory) {
        this.javaHomeInfoList.setDirectory(directory);
    }

    public List<JavaHomeInfo> getMembers() {
        return javaHomeInfoList.getMembers();
    }

    public void setMembers(List<JavaHomeInfo> members) {
        this.javaHomeInfoList.setMembers(members);
    }

    public String getActive() {
        return javaHomeInfoList.getActive();
    }

    public void setActive(String active) {
        this.javaHomeInfoList.setActive(active);
    }

    public String getConfigured() {
        return javaHomeInfoList.getConfigured();
    }

    public void setConfigured(String configured) {
        this.javaHomeInfoList.setConfigured(configured);
    }
}
