/*
 * Gives the RCL-backed license service, license cleaner, license util and license server change
 * monitor, each created once and shared by every caller of this provider. Each object sits in its
 * own nested holder class, so the JVM creates it only when its getter is first called.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseServerChangeMonitor;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceProvider;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;

/**
 * RCL implementation providing license related services.
 */
public class RCLLicenseServiceProviderImpl implements LicenseServiceProvider {

    /**
     * Class initialization runs once and is thread-safe, so concurrent first calls still see a
     * single instance, and a component that is never requested is never built.
     */
    private static class LicenseServiceInit {
        static final LicenseService licenseService = new RCLLicenseService();
    }

    private static class LicenseCleanerInit {
        static final LicenseCleaner licenseCleaner = new RCLLicenseCleaner();
    }

    private static class LicenseUtilInit {
        static final LicenseUtil licenseUtil = new RCLLicenseUtil();
    }

    private static class LicenseUrlChangeMonitorInit {
        static final LicenseServerChangeMonitor licenseUrlChangedMonitor = new LicenseServerChangeMonitor();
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
        // Fixed name for this provider.
        return "RCL";
    }
}
