/*
 * Finds or creates the approval process kept in versioned storage for an environment or an
 * environment template, using the restore and session helpers inherited from VCFactory. An
 * environment lookup creates and saves a new process when none is stored. A template lookup
 * restores the process as of the template's own commit and creates nothing, so it can return
 * whatever restoreForCommit gives for an absent path.
 */
package com.torrotix.ds.subsys.task.domain.approval_process;

import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

public class ApprovalProcessFactory extends VCFactory {

    public ApprovalProcessFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * The path is built from the application id and environment id, so the first call for an
     * environment with no stored process creates one rather than returning null.
     */
    public ApprovalProcess getApprovalProcessForEnvironment(Environment environment) {
        Application application = environment.getApplication();
        String path = "applications/" + application.getId() + "/environments/" + environment.getId().toString() + "/approvalProcess";
        ApprovalProcess result = restore(ApprovalProcess.class, path);
        if (result == null) {
            result = createApprovalProcess(environment);
        }
        return result;
    }

    public ApprovalProcess getApprovalProcessForEnvironmentTemplate(EnvironmentTemplate envTemplate) {
        String path = envTemplate.getPath() + "/approvalProcess";
        // Reading at the template's commit ties the process to that template revision rather than
        // to the latest stored state.
        return restoreForCommit(ApprovalProcess.class, path, envTemplate.getPersistenceData().getCommit());
    }

    public ApprovalProcess getApprovalProcessForPath(String path, Integer version) {
        return restore(ApprovalProcess.class, path, version);
    }

    public ApprovalProcess createApprovalProcess(Environment environment) {
        ApprovalProcess result = new ApprovalProcess(environment);
        getSession().saveOrUpdate(result);
        return result;
    }

    public ApprovalProcess createApprovalProcess(EnvironmentTemplate envTemplate) {
        ApprovalProcess result = new ApprovalProcess(envTemplate);
        getSession().saveOrUpdate(result);
        return result;
    }

}
