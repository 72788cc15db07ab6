/*
 * Writes one tag metadata entry per tag name on a Taggable object. A single filter limits it to
 * records directly in the componentTemplates directory.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TagMetadataGenerator
extends AbstractGenericMetadataGenerator {
    public static final String TAG_METADATA_NAME = "tag";

    @Override
    public int getGeneratorVersion() {
        // Version 2 of this generator's output; it is reported through getGeneratorVersion.
        return 2;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();

        // Objects that are not Taggable, or that have no tags, produce an empty collection.
        if (p instanceof Taggable) {
            Taggable taggable = (Taggable) p;
            // The loop dereferences this collection, so getTags must return an empty collection
            // rather than null when there are no tags.
            Collection<Tag> tags = taggable.getTags();
            for (Tag tag : tags) {
                String tagName = tag.getName();
                // Every entry shares the key "tag" and differs only by value, so a template with
                // tags "a" and "b" gets two entries.
                result.add(makeMetadata(record, TAG_METADATA_NAME, tagName));
            }
        }

        return result;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Tags Metadata Generator");
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();
        
        // EQ matches only records whose directory is exactly componentTemplates, so records nested
        // under a template are not tagged.
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.EQ, "componentTemplates"));
        
        return result;
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.TAG_META_LOCK;
    }

}
