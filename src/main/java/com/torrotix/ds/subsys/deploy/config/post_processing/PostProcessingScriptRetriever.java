/*
 * Looks up post-processing scripts in the versioned store through the session that VCUtil
 * provides. Single and by-name lookups match on the "id" or "name" metadata produced by
 * PostProcessingScriptMetadataGenerator, while getAll restores every record under the
 * scripts/postprocessing path.
 */
package com.torrotix.ds.subsys.deploy.config.post_processing;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.PostProcessingScriptMetadataGenerator;
import com.torrotix.ds.subsys.script.PostProcessingScript;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PostProcessingScriptRetriever {

    private final VCUtil vcUtil;

    public PostProcessingScriptRetriever(VCUtil vcUtil) {
        this.vcUtil = vcUtil;
    }

    public PostProcessingScript getById(UUID id) {
        // Casting a null result yields null, so a missing id returns null. Any other type here
        // fails with ClassCastException, unlike getByName, which filters by type.
        Persistent result = vcUtil.getSession().getLatestPersistentWithAllMetadata(true, createMetadataConditionForId(id));
        return (PostProcessingScript) result;
    }

    public List<PostProcessingScript> getAll() {
        // The last path segment has the 8-4-4-4-12 layout of a UUID string, so only records whose
        // final segment has that shape are restored.
        return vcUtil.getSession().restoreAllLikePath(
                PostProcessingScript.class,
                "scripts/postprocessing/________-____-____-____-____________");
    }

    public List<PostProcessingScript> getByName(String name) {
        List<Persistent> results = vcUtil.getSession().getLatestPersistentsWithAllMetadata(true, createMetadataConditionForName(name));
        List<PostProcessingScript> out = new ArrayList<PostProcessingScript>();
        for (Persistent p: results) {
            // Records with a matching name that are not PostProcessingScript instances are dropped
            // rather than cast. An unmatched name therefore gives an empty list, never null.
            if (PostProcessingScript.class.isInstance(p)) {
                out.add((PostProcessingScript)p);
            }
        }
        return out;
    }

    private RecordMetadataCondition createMetadataConditionForId(UUID id) {
        return new RecordMetadataCondition(
            PostProcessingScriptMetadataGenerator.class,
            "id",
            id.toString(),
            RecordMetadataCondition.MetadataComparison.EQ
        );
    }

    private RecordMetadataCondition createMetadataConditionForName(String name) {
        return new RecordMetadataCondition(
            PostProcessingScriptMetadataGenerator.class,
            "name",
            name,
            RecordMetadataCondition.MetadataComparison.EQ
        );
    }

}
