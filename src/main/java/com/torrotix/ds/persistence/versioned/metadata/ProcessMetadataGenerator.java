/*
 * Produces id and name index entries for processes. It covers the process directories of
 * components, component templates, their drafts and applications, the top-level processes
 * directory, and environment approval process records. Every PersistentProcess gets an id entry,
 * and all but approval processes also get a name entry, so a query by name never finds an approval
 * process.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ProcessMetadataGenerator extends AbstractGenericMetadataGenerator {

    public static final String PROCESS_ID = "id";
    public static final String PROCESS_NAME = "name";

    @Override
    public int getGeneratorVersion() {
        return 2;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();

        // Objects that are not a PersistentProcess yield an empty set.
        if (p instanceof PersistentProcess) {
            PersistentProcess process = (PersistentProcess) p;
            // toString is called on the id, so it must be non-null; the id is computed before the
            // approval check, so approval processes get an id entry too.
            final String processId = process.getId().toString();
            final String processName = process.getName();
            result.add(makeMetadata(record, PROCESS_ID, processId));
            // approval processes get no name entry
            // for all other processes, their name is output as the process name
            if (!(p instanceof ApprovalProcess)) {
                result.add(makeMetadata(record, PROCESS_NAME, processName));
            }
        }

        return result;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Process Metadata Generator");
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();

        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.EQ, "processes"));
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "componentTemplates/%/processes"));
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "components/%/processes"));
        // Drafts of components and component templates are indexed as well, through their own
        // draft/ directories.
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "draft/componentTemplates/%/processes"));
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "draft/components/%/processes"));
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "applications/%/processes"));
        // Unlike the others, this filter matches the full record path rather than its directory,
        // picking out the single approvalProcess record of each environment, for example
        // applications/a/environments/e/approvalProcess.
        result.add(new GeneratorFilter(GeneratorFilterField.PATH, GeneratorFilterComparison.LIKE, "applications/%/environments/%/approvalProcess"));

        return result;
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.PROCESS_META_LOCK;
    }
}
