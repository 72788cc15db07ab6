/*
 * Supplies the FlexNet-backed licensing parts: HclLicenseService, HclLicenseCleaner,
 * HclLicenseUtil and a plain LicenseServerChangeMonitor. As in the dummy provider, each part is
 * kept in a private holder class. It is built once, on the first call to its getter, through JVM
 * class initialization, and all later calls share it. getName reports "FlexNet".
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseServerChangeMonitor;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceProvider;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;

public class HclLicenseServiceProviderImpl implements LicenseServiceProvider {

    private static class LicenseServiceInit {
        static final LicenseService licenseService = new HclLicenseService();
    }

    private static class LicenseCleanerInit {
        static final LicenseCleaner licenseCleaner = new HclLicenseCleaner();
    }

    private static class LicenseUtilInit {
        static final LicenseUtil licenseUtil = new HclLicenseUtil();
    }

    private static class LicenseUrlChangeMonitorInit {
        /**
         * Uses the base monitor class itself; the dummy provider uses a subclass whose methods do
         * nothing.
         */
        static final LicenseServerChangeMonitor licenseUrlChangedMonitor =
                new LicenseServerChangeMonitor();
    }

    @Override
    public LicenseService getLicenseService() {
        return LicenseServiceInit.licenseService;
    }

    @Override
    public LicenseCleaner getLicenseCleaner() {
        return LicenseCleanerInit.licenseCleaner;
    }

    @Override
    public LicenseUtil getLicenseUtil() {
        return LicenseUtilInit.licenseUtil;
    }

    @Override
    public LicenseServerChangeMonitor getLicenseServerChangeMonitor() {
        return LicenseUrlChangeMonitorInit.licenseUrlChangedMonitor;
    }

    @Override
    public String getName() {
        return "FlexNet";
    }
}
