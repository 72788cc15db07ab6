/*
 * Resolves, in batches, the property sheet definitions and template sheets that the sheets of a
 * property context refer to, so reading the context does not load them one by one. Templates are
 * resolved first (they may carry the definition a sheet lacks); then the definitions of the
 * sheets and templates, by id and by handle. Each handle passes through adjustHandle first, which
 * a subclass can use to pin it to another version.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.subsys.process.property_context.PropertyContext.PropSheetDefAndTemplateResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PropSheetDefAndTemplateResolverImpl implements PropSheetDefAndTemplateResolver {

    @Override
    public void resolve(Map<Handle, PropSheet> handle2propSheet) {
        if (handle2propSheet == null || handle2propSheet.isEmpty()) {
            return;
        }
        List<PropSheet> sheets = new ArrayList<>();
        for (PropSheet sheet : handle2propSheet.values()) {
            if (sheet != null) {
                sheets.add(sheet);
            }
        }

        List<PropSheet> templates = resolveTemplates(sheets);

        List<PropSheet> withDefs = new ArrayList<>(sheets);
        withDefs.addAll(templates);
        resolvePropSheetDefs(withDefs);
    }

    /**
     * Give a handle the version this resolver should load. The default keeps it.
     */
    protected Handle adjustHandle(Handle handle) {
        return handle;
    }

    /**
     * Load the templates the sheets refer to by handle in one call and hand each to its sheet.
     *
     * @return the templates found
     */
    private List<PropSheet> resolveTemplates(List<PropSheet> sheets) {
        Map<PropSheet, Handle> sheet2handle = new LinkedHashMap<>();
        for (PropSheet sheet : sheets) {
            Handle templateHandle = sheet.getTemplateHandle();
            if (templateHandle != null) {
                sheet2handle.put(sheet, adjustHandle(templateHandle));
            }
        }
        List<PropSheet> result = new ArrayList<>();
        if (!sheet2handle.isEmpty()) {
            Map<Handle, PropSheet> templates = PropSheetFactoryRegistry.getFactory()
                    .restoreWithHandlesIntoMap(new LinkedHashSet<>(sheet2handle.values()));
            for (Map.Entry<PropSheet, Handle> entry : sheet2handle.entrySet()) {
                PropSheet template = templates.get(entry.getValue());
                if (template != null) {
                    entry.getKey().setResolvedTemplatePropSheet(template);
                    result.add(template);
                }
            }
        }
        return result;
    }

    /**
     * Load the definitions the sheets refer to, by id and by handle, each kind in one call.
     */
    private void resolvePropSheetDefs(List<PropSheet> sheets) {
        Map<PropSheet, UUID> sheet2id = new LinkedHashMap<>();
        Map<PropSheet, Handle> sheet2handle = new LinkedHashMap<>();
        for (PropSheet sheet : sheets) {
            if (sheet.isPropSheetDefResolved()) {
                continue;
            }
            Handle defHandle = sheet.getPropSheetDefHandle();
            if (defHandle != null) {
                sheet2handle.put(sheet, adjustHandle(defHandle));
            }
            else if (sheet.getPropSheetDefId() != null) {
                sheet2id.put(sheet, sheet.getPropSheetDefId());
            }
        }

        if (!sheet2id.isEmpty()) {
            Set<UUID> ids = new LinkedHashSet<>(sheet2id.values());
            Map<UUID, PropSheetDef> defs = PropSheetDefFactoryRegistry.getFactory()
                    .getPropSheetDefsForIds(new ArrayList<>(ids));
            for (Map.Entry<PropSheet, UUID> entry : sheet2id.entrySet()) {
                PropSheetDef def = defs == null ? null : defs.get(entry.getValue());
                if (def != null) {
                    entry.getKey().setResolvedPropSheetDef(def);
                }
            }
        }

        if (!sheet2handle.isEmpty()) {
            Map<Handle, PropSheetDef> defs = new HashMap<>(PropSheetDefFactoryRegistry.getFactory()
                    .restoreWithHandlesIntoMap(new LinkedHashSet<>(sheet2handle.values())));
            for (Map.Entry<PropSheet, Handle> entry : sheet2handle.entrySet()) {
                PropSheetDef def = defs.get(entry.getValue());
                if (def != null) {
                    entry.getKey().setResolvedPropSheetDef(def);
                }
            }
        }
    }
}
