/*
 * An object whose access is controlled through a security resource: Authority checks actions
 * against the resource the object names, and versioned records store its resource id and type
 * name as metadata.
 */
package com.torrotix.security;

public interface Secured {

    /**
     * @return the id of the object's security resource, or null while the object is not yet
     *         persisted
     */
    String getSecurityResourceId();

    /**
     * Sets the id of the object's security resource, for types whose resource is assigned after
     * construction; types whose resource is fixed refuse it.
     */
    void setSecurityResourceId(String resourceId);

    /**
     * @return the object's security resource
     */
    SecurityResource getSecurityResource();

    /**
     * @return the resource type of the object's security resource
     */
    SecurityResourceType getResourceType();
}
