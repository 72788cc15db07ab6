/*
 * Wraps one RCL LicenseControl connection, which is used to look up, create, check out and check
 * in license features for servers and agents. init reads the license server URL from the system
 * configuration inside a short transaction and passes it to connect. connect sets up RCL logging
 * and builds the control through the shared UCDLicenseControlFactory; an empty URL leaves the
 * wrapper unconnected. Every other public method calls assertInitialized first, so it throws a
 * RuntimeException when no control is held. Query methods log a LicenseException and answer 0,
 * false or an empty result, while checkout rethrows it.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.ibm.rcl.ibmratl.FeatureInfo;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.FeatureReference;
import com.torrotix.ds.subsys.deploy.license.LicenseInfo;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Wraps the RCL {@link LicenseControl}.
 * 
 */
public class UCDRclWrapper {
    
    /**
     * Configures the linger time when connection to the RCL to obtain a floating license.
     */
    final static int LINGER_TIME_FLOAT = 15 * 60;// 15 minutes
    
    /**
     * Linger passed for server licenses and for authorized agents; floating agents use
     * LINGER_TIME_FLOAT instead.
     */
    final static int LINGER_TIME_AUTH = 0;
    
    /**
     * Configures the default number of days to expire a RCL license.
     */
    final static int EXPIRE_DAYS = 30;
    
    /**
     * Logging:
     */
    private final static Logger log = Logger.getLogger(UCDRclWrapper.class);
    
    /**
     * The {@link LicenseControl} for our application:
     */
    private LicenseControl control;

    
    /**
     * The wrapper counts as connected only after connect has stored a control, and connect skips
     * that when the connection string is empty.
     */
    public boolean isInitialized() {
        return control != null;
    }
    
    /**
     * Guard run at the start of nearly every public method, so using the wrapper before a
     * successful init or connect fails at once with "No RCL Connection".
     */
    private void assertInitialized() {
        if (!isInitialized()) {
            throw new RuntimeException("No RCL Connection");
        }
    }

    private void configureLogging() {
        log.debug("Initializing RCL logging...");
        
        // The RCL logging configuration is read from conf/server under the server directory; the
        // debug line names the RCL_Log_Config.txt file expected there.
        File confDir = new File(UDeployServer.getDir(), "conf");
        File serverConfDir = new File(confDir, "server");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Configuring RCL logging with: " 
                                + serverConfDir.getAbsolutePath() 
                                + "/RCL_Log_Config.txt");
            }
            // A failure here is only logged as a warning, so a bad logging setup never stops the
            // connection from being made.
            getUCDLicenseControlFactory().initializeRCLLogging(serverConfDir.getAbsolutePath());
        }
        catch (LicenseException e) {
            log.warn("Failed to initialize RCL Logging: " + e.getMessage(), e);
        }
    }
    
    /**
     * Does nothing when a control is already held, so repeated calls keep the first connection.
     */
    public void init() {
        if (!isInitialized()) {
            // The URL is read in its own transaction, which is ended in the finally block even
            // when the read throws; the commit happens only on success.
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            String connectionString;
            try {
                connectionString = SystemConfiguration.getInstance().getLicenseServerUrl();
                txman.commit();
            }
            finally {
                txman.end();
            }
            
            try {
                // A LicenseException is logged and swallowed, which leaves the wrapper
                // unconnected, so later calls throw "No RCL Connection".
                connect(connectionString);
            } 
            catch (LicenseException e) {
                log.error("Could not establish connection to RCL");
            }
        }
    }

    /**
     * Connects the application to the IBM RCL.
     */
    public void connect(String connectionString) throws LicenseException {
        if (log.isDebugEnabled()) {
            log.debug("Connecting to license server: " + connectionString);
        }
        
        configureLogging();
        
        // Registry settings are ignored, so only the supplied connection string decides which
        // license server is used.
        getUCDLicenseControlFactory().ignoreRegistrySettings(true);
        LicenseControl licenseControl = getUCDLicenseControlFactory().getLicenseControl(connectionString);
        licenseControl.setLicensePath(connectionString);
        licenseControl.setRetryForever(true);
        
        // StringUtils.isEmpty treats both null and "" as empty; in either case no control is
        // stored and isInitialized stays false, even though one was built and configured above.
        if (StringUtils.isEmpty(connectionString)) {
            this.control = null;
        } else {
            this.control = licenseControl;
        }
    }
    
    /**
     * Returns the number of available licenses.
     * See {@link FeatureInfo}
     * 
     */
    public int getAvailableLicenses(UCDAgentLicenseType type) {
        assertInitialized();
        int result = 0;
        
        try {
            // RCL is asked for the feature named by the type's feature string, and isAvailable
            // gives a count; any LicenseException yields 0.
            FeatureInfo featureInfo = control.getFeatureInfo(type.getFeatureString());
            result = featureInfo.isAvailable();
        }
        catch (LicenseException e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    public boolean isCheckedOut(License license) {
        assertInitialized();
        boolean result = false;
        
        try {
            // A license counts as checked out when RCL returns a non-null vendor string for it,
            // and a LicenseException counts as not checked out. isInUse applies the same test and
            // adds logging.
            result = license.Obtain_VendorString_CheckedOut_License() != null;
            
        } 
        catch (LicenseException e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    public  boolean isInUse(License license) {
        assertInitialized();
        boolean result = false;
        
        try {
            // Any failure reads as "not in use", which makes checkin skip the license and makes
            // checkout try Out_Name.
            result = license.Obtain_VendorString_CheckedOut_License() != null;
        } 
        catch (LicenseException e) {
            log.error("Failed to determine if license ( " + license.getKeyString() + ") is in use", e);
        }

        if (log.isTraceEnabled()) {
            log.trace(String.format("License (%s) in use: %s", license.getKeyString(), result));
        }
        
        return result;
    }
    
    /**
     * Check-in is attempted only when isInUse reports the license in use, so checking in a license
     * that was never checked out does nothing. Failures are logged, not thrown.
     */
    public void checkin(License license) {
        assertInitialized();
        if (log.isTraceEnabled()) {
            // At trace level a fresh Exception is passed only so the caller's stack trace appears
            // in the log.
            log.trace(String.format("Attempting to check-in license (%s)", license.getKeyString()), new Exception());
        }
        else if (log.isDebugEnabled()) {
            log.debug(String.format("Attempting to check-in license (%s)", license.getKeyString()));
        }

        try {
            if (isInUse(license)) {
                license.In_Name();
            }
        } 
        catch (LicenseException e) {
            log.error("Unable to check-in license (" + license.getKeyString() + ")", e);
        }
    }
    
    /**
     * Checks out only when the license is not already in use, so a second call does nothing. Any
     * failure is logged and rethrown to the caller.
     */
    public void checkout(License license) throws LicenseException {
        assertInitialized();
        try {
            if (!isInUse(license)) {
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Attempting to checkout license (%s)", license.getKeyString()), new Exception());
                }
                else if (log.isDebugEnabled()) {
                    log.debug(String.format("Attempting to checkout license (%s)", license.getKeyString()));
                }

                license.Out_Name();
            }
        } 
        catch (Exception e) {
            log.error(String.format("Failed to checkout license (%s)", license.getKeyString()));
            // Rethrowing the Exception compiles under the throws LicenseException clause because
            // the try block can only throw LicenseException or unchecked exceptions.
            throw e;
        }
    }
    
    /**
     * Requests a license linked to the caller's license id.
     * 
     * @return A RCL license 
     */
    public License getLicense(String id, String feature, int linger, int expDays) 
            throws LicenseException {
        
        assertInitialized();
        // The expiry days go into a one-element array, the form that newLicense takes.
        int[] expyDays = {expDays};
        License license;
        
        // Only builds the License object; nothing is checked out until checkout is called with it.
        license = getUCDLicenseControlFactory().newLicense(
                        feature, 
                        id, 
                        2, 
                        1, 
                        linger,
                        expyDays);
        
        license.SetNoLicenseWizard();

        return license;
    }
    
    public License getLicenseForServer(String id, UCDServerLicenseType type) 
            throws LicenseException {
        // Server licenses always use the zero linger LINGER_TIME_AUTH and the EXPIRE_DAYS default
        // of 30.
        return getLicense(id, type.getFeatureString(), LINGER_TIME_AUTH, EXPIRE_DAYS);
    }
    
    /**
     * Requests a license for the supplied Agent.
     * 
     * @return A RCL license with the id of the supplied agent.
     */
    public License getLicenseForAgent(Agent agent) 
            throws LicenseException {
        assertInitialized();
        UCDAgentLicenseType type = agent.getLicenseType();
        // RDT and PVU agents are rejected with IllegalArgumentException, because those types
        // cannot be requested from the license server.
        if (UCDAgentLicenseType.RDT.equals(type) || UCDAgentLicenseType.PVU.equals(type)) {
            throw new IllegalArgumentException(String.format("Cannot request agent %s from License Server", type.getDisplayString()));
        }
        
        // Every type keeps the zero linger except FLOATING, which gets LINGER_TIME_FLOAT.
        int linger = LINGER_TIME_AUTH;
        if (UCDAgentLicenseType.AUTHORIZED == type) {
            linger = LINGER_TIME_AUTH;
        }
        else if (UCDAgentLicenseType.FLOATING == type) {
            linger = LINGER_TIME_FLOAT;
        }
        
        // The same type yields a different feature string for z/OS agents, and the agent's id
        // string becomes the license id.
        String featureString = type.getFeatureString(agent.isZOSAgent());
        return getLicense(agent.getId().toString(), featureString, linger, EXPIRE_DAYS);
    }
    
    public boolean hasLicense(UCDAgentLicenseType licenseType) {
        assertInitialized();
        boolean result = false;
        try {
            // A LicenseException is logged only at debug level and reported as false.
            result = control.isFeatureAvailable(licenseType.getFeatureString());
        }
        catch (LicenseException e) {
            log.debug("Could not check RCL server for license", e);
        }
        return result;
    }
    
    public List<String> getAvailableFeatures() {
        assertInitialized();
        if (!isInitialized()) {
            throw new UnsupportedOperationException("No RCL Connection");
        }
        
        // Returns a new mutable list, and a null feature list from RCL gives an empty list.
        List<String> result = new ArrayList<String>();
        String[] features = control.getFeatureList();
        if (features != null) {
            result.addAll(Arrays.asList(control.getFeatureList()));
        }
        
        return result;
    }
    
    public LicenseControl getLicenseControl() {
        assertInitialized();
        return control;
    }
    
    private UCDLicenseControlFactory getUCDLicenseControlFactory() {
        return UCDLicenseControlFactory.getInstance();
    }

    /**
     * Get a list of LicenseInfo with the used license count for each matching feature
     * @return a list of LicenseInfo with the used license count for each matching feature
     */
    public List<LicenseInfo> getLicenseInfo(FeatureReference feature) {
        List<LicenseInfo> result = new ArrayList<>();
        // getAvailableFeatures throws when there is no connection, so this method does too.
        List<String> features = getAvailableFeatures();
        String type = feature.getFeatureString();
        String zType = feature.getFeatureString(true);
        String typeName;
        // Feature names are matched against the server's list without regard to case, and the
        // server's spelling is the one reported.
        if ( (typeName = getMatchingFeature(features, type)) != null) {
            addLicenseInfo(result, feature, typeName);
        }
        // The z/OS variant is looked up only when its string differs from the plain one, so a
        // feature without a separate z/OS name is never reported twice.
        if (!type.equals(zType) && ((typeName = getMatchingFeature(features, zType)) != null)) {
            addLicenseInfo(result, feature, typeName);
        }
        return result;
    }

    private String getMatchingFeature(List<String> features, String type) {
        return features.stream()
                .filter(it -> it.equalsIgnoreCase(type))
                .findFirst().orElse(null);
    }

    private void addLicenseInfo(List<LicenseInfo> result, FeatureReference feature, String featureName) {
        try {
            // A LicenseException drops only this feature from the result and is logged together
            // with its license error.
            FeatureInfo fI = control.getFeatureInfo(featureName);
            if (log.isDebugEnabled()) {
                log.debug("FI : " + fI.toString());
            }
            int available = fI.isAvailable();
            int used = fI.isUsed();
            result.add(new LicenseInfo(feature, featureName, available, used));
        } catch (LicenseException e) {
            log.error("License " + feature + " Not Available: " + e.getLicenseError());
        }
    }
}
