/*
 * Settings for installing agents over SSH, stored in versioned configuration under
 * agentInstallProps/ssh/<id>. Every setter marks the object dirty when the value changes; delete
 * marks it deleted. Names may not hold control characters.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.Objects;
import java.util.UUID;

public class SshAgentInstallProperties implements AgentInstallProperties {

    private static final long serialVersionUID = 1L;

    /** Versioned configuration folder of these settings. */
    public static final String VC_PATH = "agentInstallProps/ssh";

    private final PersistenceData persistenceData = new PersistenceData(this, true);
    private final UUID id;
    private String name;
    private String description;
    private String agentDir;
    private String javaHomePath;
    private String tempDirPath;
    private UUID agentConfigTemplate;

    /**
     * New settings with a fresh id.
     */
    SshAgentInstallProperties() {
        this(IDGenerator.createID());
    }

    /**
     * Settings with the given id, as read from storage.
     */
    SshAgentInstallProperties(UUID id) {
        this.id = Objects.requireNonNull(id, "id");
        persistenceData.setPath(getPathForId(id));
    }

    static String getPathForId(UUID id) {
        return VC_PATH + "/" + id;
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        if (!Objects.equals(this.name, name)) {
            this.name = name;
            persistenceData.setDirty(true);
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!Objects.equals(this.description, description)) {
            this.description = description;
            persistenceData.setDirty(true);
        }
    }

    @Override
    public String getAgentDir() {
        return agentDir;
    }

    public void setAgentDir(String agentDir) {
        if (!Objects.equals(this.agentDir, agentDir)) {
            this.agentDir = agentDir;
            persistenceData.setDirty(true);
        }
    }

    @Override
    public String getJavaHomePath() {
        return javaHomePath;
    }

    public void setJavaHomePath(String javaHomePath) {
        if (!Objects.equals(this.javaHomePath, javaHomePath)) {
            this.javaHomePath = javaHomePath;
            persistenceData.setDirty(true);
        }
    }

    @Override
    public String getTempDirPath() {
        return tempDirPath;
    }

    public void setTempDirPath(String tempDirPath) {
        if (!Objects.equals(this.tempDirPath, tempDirPath)) {
            this.tempDirPath = tempDirPath;
            persistenceData.setDirty(true);
        }
    }

    @Override
    public UUID getAgentConfigTemplate() {
        return agentConfigTemplate;
    }

    public void setAgentConfigTemplate(UUID agentConfigTemplate) {
        if (!Objects.equals(this.agentConfigTemplate, agentConfigTemplate)) {
            this.agentConfigTemplate = agentConfigTemplate;
            persistenceData.setDirty(true);
        }
    }

    @Override
    public void delete() {
        persistenceData.setDeleted(true);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + name + "]";
    }
}
