/*
 * Contract for objects that carry a set of Tag objects, with varargs add and remove plus bulk
 * replacement.
 */
package com.torrotix.ds.subsys.deploy.tag;

import java.util.Collection;
import java.util.Set;

/**
 * Shared interface for a taggable object.
 */
public interface Taggable {
    void addTag(Tag... tags);

    void removeTag(Tag... tags);

    boolean hasTag(Tag tag);

    Set<Tag> getTags();

    void setTags(Collection<Tag> tags);
}
