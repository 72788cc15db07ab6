/*
 * Creates and looks up SSH agent install settings in versioned configuration, under
 * agentInstallProps/ssh. A new set must name an existing agent configuration template, when it
 * names one at all.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplateFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SshAgentInstallPropertiesFactory extends VCFactory {

    private final AgentConfigurationTemplateFactory agentConfigurationTemplateFactory;

    public SshAgentInstallPropertiesFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory, AgentConfigurationTemplateFactory agentConfigurationTemplateFactory) {
        super(securityResourceFactory, teamFactory);
        this.agentConfigurationTemplateFactory = Objects.requireNonNull(agentConfigurationTemplateFactory);
    }

    /**
     * All settings that are not deleted, sorted by name.
     */
    public List<SshAgentInstallProperties> getAllSshAgentInstallProperties() {
        List<SshAgentInstallProperties> result = new ArrayList<>();
        for (SshAgentInstallProperties props : restoreAllInPath(SshAgentInstallProperties.class,
                SshAgentInstallProperties.VC_PATH)) {
            if (!props.getPersistenceData().isDeleted()) {
                result.add(props);
            }
        }
        result.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
            a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName()));
        return result;
    }

    /**
     * @return the settings, or null if there are none with this id or they are deleted
     */
    public SshAgentInstallProperties getSshAgentInstallProperties(UUID id) {
        if (id == null) {
            return null;
        }
        SshAgentInstallProperties result = restore(SshAgentInstallProperties.class,
                SshAgentInstallProperties.getPathForId(id));
        if (result != null && result.getPersistenceData().isDeleted()) {
            result = null;
        }
        return result;
    }

    public SshAgentInstallProperties createAgentInstallProperties(String name, String description,
            String agentDir, String javaHomePath, String tempDirPath, UUID agentConfigTemplate) {
        if (name == null || name.trim().isEmpty()) {
            throw new TranslatableException("Agent install properties need a name.");
        }
        if (agentConfigTemplate != null) {
            // Fails when no template has this id, or the user may not read it.
            agentConfigurationTemplateFactory.getById(agentConfigTemplate);
        }
        SshAgentInstallProperties result = new SshAgentInstallProperties();
        result.setName(name.trim());
        result.setDescription(description);
        result.setAgentDir(agentDir);
        result.setJavaHomePath(javaHomePath);
        result.setTempDirPath(tempDirPath);
        result.setAgentConfigTemplate(agentConfigTemplate);
        getSession().saveOrUpdate(result);
        return result;
    }
}
