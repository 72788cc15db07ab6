/*
 * An immutable pair of an index and a version number. SERVER_INDEX and AGENT_INDEX name the two
 * expected index values, though the constructor accepts any int.
 */
package com.torrotix.ds.subsys.deploy.agent;

public class PluginListVersion {
    static final int SERVER_INDEX = 0;
    static final int AGENT_INDEX  = 1;

    private final int  index;
    private final long version;
    
    public PluginListVersion(final int index, final long version){
        this.index = index;
        this.version = version;
    }
    
    public int getIndex(){
        return index;
    }

    public long getVersion(){
        return version;
    }
}
