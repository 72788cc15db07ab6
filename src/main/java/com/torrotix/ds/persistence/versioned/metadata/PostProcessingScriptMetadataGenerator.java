/*
 * Produces id and name index entries for post-processing scripts. Its only filter matches the
 * directory scripts/postprocessing exactly, so scripts stored in any other directory, including
 * nested ones, are not indexed by it.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.script.PostProcessingScript;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PostProcessingScriptMetadataGenerator extends AbstractGenericMetadataGenerator {

    /**
     * These are the same key strings that ProcessMetadataGenerator uses; makeMetadata records the
     * generator class alongside each entry.
     */
    public static final String PPS_NAME = "name";
    public static final String PPS_ID = "id";

    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();

        // Objects that are not scripts give an empty set. The id must be non-null because toString
        // is called on it, while the name is passed on without a null check.
        if (p instanceof PostProcessingScript) {
            PostProcessingScript pps = (PostProcessingScript) p;
            final String name = pps.getName();
            final String id = pps.getId().toString();

            result.add(makeMetadata(record, PPS_ID, id));
            result.add(makeMetadata(record, PPS_NAME, name));
        }

        return result;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("PostProcessingScript Metadata Generator");
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();

        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.EQ, "scripts/postprocessing"));

        return result;
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.POST_PROCESSING_SCRIPT_META_LOCK;
    }
}
