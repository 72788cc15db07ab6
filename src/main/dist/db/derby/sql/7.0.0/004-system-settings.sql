-- Values of system settings (SystemConfiguration, stored in the system property sheet) that have
-- no built-in default and are parsed as numbers at startup.

-- Period of the automatic version import check, in milliseconds (set in seconds through the
-- system settings, stored times 1000); UDeployServer.startRepoIntegration reads it at startup.
INSERT INTO ps_prop_value (id, prop_sheet_id, name, value, secure)
    VALUES ('5b0e6b9c-2f7e-4c55-8d0a-3f1c9a7e2d41', '00000000-0000-0000-0000-000000000001',
            'com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationService.autoIntegrationPeriod', '15000', 'N');;
