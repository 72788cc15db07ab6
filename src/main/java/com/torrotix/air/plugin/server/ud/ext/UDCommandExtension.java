package com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What the server extension of plugin.xml adds to a step type: a sub-tag (menu path below the
 * plugin's tag), a special command type and the resource roles that type works on.
 */
public class UDCommandExtension implements Extension {
    private String subTag;
    private PluginCommandType type;
    private final List<String> roleNames = new ArrayList<String>();

    public String getSubTag() {
        return subTag;
    }

    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }

    /**
     * Null for an ordinary step.
     */
    public PluginCommandType getType() {
        return type;
    }

    public void setType(PluginCommandType type) {
        this.type = type;
    }

    /**
     * A copy, in document order.
     */
    public List<String> getRoleNames() {
        return new ArrayList<String>(roleNames);
    }

    public void addRoleName(String roleName) {
        roleNames.add(roleName);
    }

    @Override
    public boolean apiEquals(Extension other) {
        if (!(other instanceof UDCommandExtension)) {
            return false;
        }
        UDCommandExtension that = (UDCommandExtension) other;
        return type == that.type && Objects.equals(roleNames, that.roleNames);
    }
}
