/*
 * Reads templates of type T from the versioned store through VCUtil's session. Lookups select by
 * "id" or "name" metadata from TemplateMetadataGenerator, and most of them are narrowed by a
 * wildcard path. The result is found by latest version, by exact version, or as of a commit. Casts
 * to T are unchecked, so a record of the wrong type only fails where the caller uses it as T.
 */
package com.torrotix.ds.subsys.deploy.config.template;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.security.SecuredAbstractPersistent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TemplateRetriever<T extends SecuredAbstractPersistent> {

    private final VCUtil vcUtil;

    public TemplateRetriever(VCUtil vcUtil) {
        this.vcUtil = vcUtil;
    }

    public T getTemplateById(UUID id) {
        // This passes false as the first argument, while the name lookup passes true.
        Persistent result = vcUtil.getSession().getLatestPersistentWithAllMetadata(
                false, createMetadataConditionForTemplateId(id));
        return (T) result;
    }

    public T getTemplateById(String wildcardPath, UUID id) {
        Persistent result = vcUtil.getSession().getLatestPersistentWithAllMetadataInPath(
                wildcardPath, false, createMetadataConditionForTemplateId(id));
        return (T) result;
    }

    public T getLatestTemplateForName(String wildcardPath, String name) {
        Persistent latestPersistent = vcUtil.getSession().getLatestPersistentWithAllMetadataInPath(
                wildcardPath, true, createMetadataConditionForTemplateName(name));
        T result = null;
        // The null check only makes the no-match case explicit, since casting null already gives
        // null.
        if (latestPersistent != null) {
            result = (T) latestPersistent;
        }
        return result;
    }

    public T getTemplateByNameAndVersion(String wildcardPath, String name, int version) {
        T result = null;
        // -1 stands for the latest version
        if (version != -1) {
            Persistent templatePersistent = vcUtil.getSession()
                    .getPersistentWithMetadataAndVersion(version, wildcardPath,
                            createMetadataConditionForTemplateName(name));
            if (templatePersistent != null) {
                result = (T) templatePersistent;
            }
        } else {
            result = getLatestTemplateForName(wildcardPath, name);
        }
        return result;
    }

    public T getTemplateByNameAndCommit(String wildcardPath, String name, long commit) {
        T result = null;
        // Returns the template as it stood at the given commit, or null if nothing matched.
        Persistent templatePersistent = vcUtil.getSession()
                .getPersistentWithMetadataAtCommit(commit, wildcardPath,
                        createMetadataConditionForTemplateName(name));
        if (templatePersistent != null) {
            result = (T) templatePersistent;
        }
        return result;
    }

    public List<T> getAllTemplateVersionsForPath(String path) {
        List<T> result = new ArrayList<T>();
        // Every stored version under the path is returned, with no name or id filter.
        List<Persistent> persistents = vcUtil.getSession().getAllPersistentVersionsInPath(path);
        for (Persistent p : persistents) {
            result.add((T) p);
        }
        return result;
    }

    public List<T> getAllTemplates(Class<T> templateClassType, String wildcardPath) {
        // Here the class token decides the element type instead of an unchecked cast.
        return vcUtil.getSession().restoreAllLikePath(templateClassType, wildcardPath);
    }

    private RecordMetadataCondition createMetadataConditionForTemplateName(String name) {
        return new RecordMetadataCondition(
            TemplateMetadataGenerator.class,
            "name",
            name,
            RecordMetadataCondition.MetadataComparison.EQ
        );
    }

    private RecordMetadataCondition createMetadataConditionForTemplateId(UUID id) {
        return new RecordMetadataCondition(
            TemplateMetadataGenerator.class,
            "id",
            id.toString(),
            RecordMetadataCondition.MetadataComparison.EQ
        );
    }
}
