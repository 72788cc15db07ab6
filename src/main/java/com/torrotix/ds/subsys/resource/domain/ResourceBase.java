/*
 * What a node of the resource tree offers for comparing trees, whether it is a stored Resource or
 * a TransientResource read from an exported tree: its name, description, path, role, parent,
 * children and properties. T is the node type of the tree the node belongs to.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;

import java.util.Collection;
import java.util.List;

public interface ResourceBase<T extends ResourceBase<T>> {

    String getName();

    String getDescription();

    /**
     * @return the path of the node in its tree, such as /group/agent
     */
    String getPath();

    /**
     * @return the role of the node, or null
     */
    ResourceRole getRole();

    /**
     * @return the parent node, or null at the top of the tree
     */
    T getParent();

    List<T> getChildren();

    /**
     * Create the default child nodes the node's role asks for.
     *
     * @return the nodes created
     */
    Collection<T> createDefaultChildren();

    /**
     * @return the node's own properties
     */
    PropSheet getPropSheet();

    /**
     * @return the values of the properties the node's role defines, or null without a role
     */
    PropSheet getPropertiesForRole();
}
