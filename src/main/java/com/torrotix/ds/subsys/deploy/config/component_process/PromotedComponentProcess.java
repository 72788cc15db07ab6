/*
 * Represents the promoted component process, stored under components/ or componentTemplates/ paths
 * without the draft/ prefix. Its constructors either restore a saved process as clean or create
 * one for a component or template, setting the parent id before deriving the path. When the system
 * configuration reports isSafeEditEnabled, setAsLatest copies this process into its draft
 * counterpart through the component process factory and saves that draft instead of running the
 * inherited behaviour.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Session;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.UUID;

public class PromotedComponentProcess extends AbstractComponentProcess implements ComponentProcess {

    private static final long serialVersionUID = 1277351371879496831L;

    public static final String METADATA_TYPE = "componentProcess";

    protected PromotedComponentProcess(UUID id, String name) {
        super(id);
        super.restoreName(name);
        getPersistenceData().setDirty(false);
    }

    public PromotedComponentProcess(Component component, String name) {
        this.componentId = component.getId();
        this.setName(name);
        getPersistenceData().setPath(getProcessPath());
    }

    protected PromotedComponentProcess(ComponentTemplate componentTemplate, String name) {
        this.componentTemplateId = componentTemplate.getId();
        setName(name);
        getPersistenceData().setPath(getProcessPath());
        getPersistenceData().setDirty(false);
        getPersistenceData().setDirty(true);
    }

    @Override
    public void setAsLatest() {
        if (SystemConfiguration.getInstance().isSafeEditEnabled()) {

            if(isReadOnlyDueToLock()){
                // The lock check comes before any draft lookup or copy, so a locked process leaves
                // its draft untouched.
                throw new TranslatableException("Cannot update a process due to process locks");
            }

            // copy this promoted process into its draft and save the draft
            DraftComponentProcess draftProcess = getComponentProcessFactory().getDraftComponentProcessForId(getId());

            Session sess = VCUtil.getInstance().getSession();
            getComponentProcessFactory().copyPromotedProcessToDraft(this, draftProcess);
            // The draft is marked dirty after the copy, so it is flagged as changed when it is
            // handed to the session.
            draftProcess.getPersistenceData().setDirty(true);
            sess.saveOrUpdate(draftProcess);

        }
        else {
            super.setAsLatest();
        }
    }

    @Override
    public String getProcessPath() {
        // Same precedence as the draft path: a template parent comes first, then a component
        // parent, and a process with neither parent is an error.
        if (componentTemplateId != null) {
            return "componentTemplates/"+componentTemplateId+"/processes/"+getId();
        }
        if (componentId != null) {
            return "components/"+componentId+"/processes/"+getId();
        }
        throw new IllegalStateException("Cannot have a process without a parent");
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
