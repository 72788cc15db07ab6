/*
 * Supplies the no-op licensing parts: a service that passes every check, a DummyLicenseCleaner, a
 * utility that reports itself uninitialized, and a monitor whose methods do nothing. Each part
 * lives in its own private holder class. The JVM initializes that class on the first call to its
 * getter, so each part is built once, at that point, and every later call returns the same
 * instance. getName identifies this provider as "dummy".
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseServerChangeMonitor;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceProvider;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;

public class DummyLicenseServiceProviderImpl implements LicenseServiceProvider {

    private static class LicenseServiceInit {
        static final LicenseService licenseService = new DummyLicenseService();
    }

    private static class LicenseCleanerInit {
        static final LicenseCleaner licenseCleaner = new DummyLicenseCleaner();
    }

    private static class LicenseUtilInit {
        static final LicenseUtil licenseUtil = new DummyLicenseUtil();
    }

    private static class LicenseUrlChangeMonitorInit {
        static final LicenseServerChangeMonitor licenseUrlChangedMonitor =
                new DummyLicenseServerChangeMonitor();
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
        return "dummy";
    }
}
