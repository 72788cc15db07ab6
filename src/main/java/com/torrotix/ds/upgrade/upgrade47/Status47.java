/*
 * A status as the status plugins of release 4.7 declared it (name, description, color, the
 * optional component role name and whether it is unique), read from a plugin's XML during the
 * upgrade.
 */
package com.torrotix.ds.upgrade.upgrade47;

public class Status47 {

    private String name;
    private String description;
    private String color;
    private String componentRoleName;
    private boolean unique;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getComponentRoleName() {
        return componentRoleName;
    }

    public void setComponentRoleName(String componentRoleName) {
        this.componentRoleName = componentRoleName;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    @Override
    public String toString() {
        return "Status47[" + name + "]";
    }
}
