/*
 * Holds the process-wide active license provider and its LicensePolicy in static fields, and every
 * static getter reads them. chooseProvider must run first: it picks one of three known
 * implementation classes, reuses a cached instance, builds a fresh policy for it, and can start
 * the provider's background work. The getters delegate to whichever provider is active at the time
 * of the call, so callers that look up again after a switch get the new provider's services.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.subsys.deploy.license.dummy.DummyLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.hcl.HclLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.rcl.RCLLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import org.apache.log4j.Logger;

@SuppressWarnings("javadoc")
/**
 * Singleton class for getting references to the license service, the cleaner, and utility.
 * A class's users also has reference to the licensing system via invoking a method on this
 * class. Failure to invoke methods on this object will result in a persisted reference
 * to the underlying classes; this will have unintended consequences of extending
 * the lifecycle of a given Factory.
 * See: LicenseService/Cleaner/Util interface level documentation for
 * details on each class's functionality
 *
 */
public abstract class LicenseServiceLookup {
    private static final Logger log = Logger.getLogger(LicenseServiceLookup.class);

    /**
     * One lazily created instance per implementation class, kept for the life of the class, so
     * choosing the same class again reuses the same object and its state.
     */
    private static RCLLicenseServiceProviderImpl rclProvider;
    private static HclLicenseServiceProviderImpl hclProvider;
    private static DummyLicenseServiceProviderImpl dummyProvider;
    
    /**
     * Null until chooseProvider succeeds; getters that dereference it throw NullPointerException
     * before then.
     */
    protected static LicenseServiceProvider activeProvider;
    protected static LicensePolicy licensePolicy;
    
    /**
     * Hook for supplying how the policy is built from the chosen provider, for example a custom
     * policy in place of the default.
     */
    public interface LicensePolicyCreator {
        public LicensePolicy create(LicenseServiceProvider provider);
    }
    
    /**
     * Default creator that wraps the provider in a plain LicensePolicy.
     */
    private static class LicensePolicyCreatorImpl implements LicensePolicyCreator {
        @Override
        public LicensePolicy create(LicenseServiceProvider provider) {
            return new LicensePolicy(provider);
        }
    }
    
    /**
     * Same as the three-argument form with the default policy creator.
     */
    public static void chooseProvider(Class<? extends LicenseServiceProvider> clazz, boolean startBackgroundThread) {
        chooseProvider(clazz, new LicensePolicyCreatorImpl(), startBackgroundThread);
    }
    
    /**
     * Matches on exact class identity, so a subclass of a supported provider is rejected. For an
     * unsupported class it throws before activeProvider or licensePolicy are touched.
     */
    public static void chooseProvider(Class<? extends LicenseServiceProvider> clazz, LicensePolicyCreator policyCreator, boolean startBackgroundThread) {
        if (clazz == RCLLicenseServiceProviderImpl.class) {
            if (rclProvider == null) {
                rclProvider = new RCLLicenseServiceProviderImpl();
            }

            activeProvider = rclProvider;
        }

        else if (clazz == HclLicenseServiceProviderImpl.class) {
            if (hclProvider == null) {
                hclProvider = new HclLicenseServiceProviderImpl();
            }

            activeProvider = hclProvider;
        }

        else if (clazz == DummyLicenseServiceProviderImpl.class) {
            if (dummyProvider == null) {
                dummyProvider = new DummyLicenseServiceProviderImpl();
            }

            activeProvider = dummyProvider;
        }

        else {
            throw new IllegalArgumentException("Unsupported Provided Supplied" + clazz.getName());
        }

        log.info(String.format(
                "Starting licensing system: provider=[%s] url=[%s]", activeProvider.getName(), 
                SystemConfiguration.getInstance().getLicenseServerUrl()));
        // The policy is rebuilt on every call, so it always refers to the provider just made
        // active.
        licensePolicy = policyCreator.create(activeProvider);
        
        // When false, the provider is active but its service, utility, cleaner and change monitor
        // are not started.
        if (startBackgroundThread) {
            activeProvider.start();
        }
        
        log.info("Licensing system started");
    }
    
    /**
     * Get the active {@link LicenseServiceProvider}.
     * @return The active provider
     */
    public static LicenseServiceProvider getLicenseServiceProvider() {
        return activeProvider;
    }
    
    /**
     * Gets a reference to the LicenseService. This reference should not be 
     * persisted, as the license service may change from one provider to another 
     * on the fly. See {@link LicenseServiceProvider} for details
     * 
     * @return a reference to the active LicenseService object
     */
    public static LicenseService getLicenseService() {
        // Resolved on each call from the current provider, so the result reflects the latest
        // chooseProvider.
        return activeProvider.getLicenseService();
    }

    /**
     * Gets a reference to the LicenseCleaner. This reference should not be 
     * persisted, as the license service may change from one provider to another 
     * on the fly. See {@link LicenseServiceProvider} for details
     * 
     * @return a reference to the LicenseCleaner associated with the useable LicenseService
     */
    public static LicenseCleaner getLicenseCleaner() {
        return activeProvider.getLicenseCleaner();
    }
    
    /**
     * Gets a reference to the LicenseUtility. This reference should not be 
     * persisted, as the license service may change from one provider to another 
     * on the fly. See {@link LicenseServiceProvider} for details
     * 
     * @return a reference to the active LicenseUtil object
     */
    public static LicenseUtil getLicenseUtil() {
        return activeProvider.getLicenseUtil();
    }
    
    /**
     * Gets a reference to the licenses policy.
     * @return A reference to the license policy
     */
    public static LicensePolicy getLicensePolicy() {
        // May be null before the first chooseProvider call.
        return licensePolicy;
    }
}
