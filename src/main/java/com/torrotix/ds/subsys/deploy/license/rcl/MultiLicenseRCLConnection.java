/*
 * Keeps a chosen number of licenses checked out for one feature through an RLKS server, driven
 * only by attemptToChangeLicenseNumber. That method compares the wanted count with the count it
 * tracks and either checks everything in and checks the new count out, or checks the new total out
 * on top of what is held. If the server reports too few licenses, a recursive bisection finds the
 * largest count that can still be checked out. Every License object comes from the same
 * createLicense helper, so check-in and check-out requests always carry the same feature, key and
 * fixed settings.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.rcl.ibmratl.LicenseNotAvailableException;

import org.apache.log4j.Logger;

/**
 * This class maintains a connection with a license management (RLKS) system for a single
 * feature and keeps a requested number of licenses checked out for it.
 *
 * Lowering the number of licenses checks in all licenses of the feature and then checks out
 * the new number. Raising the number checks out the new number. If a check-out raises a
 * {@link LicenseNotAvailableException}, as many licenses as possible are checked out instead.
 *
 * Every <i>License</i> object created here uses the same expiration value.
 */
public class MultiLicenseRCLConnection {
    /**
     * Sent as the first argument of every newLicense call.
     */
    private final String featureName;
    private final String licenseKey;
    /**
     * Local count of what the server is believed to hold for this connection; it is changed only
     * after an In_Name or Out_Name call returns normally, or by the zero shortcut in doCheckout.
     */
    private int numLicensesCheckedOut = 0;

    private final static Logger log = Logger.getLogger(MultiLicenseRCLConnection.class);

    /**
     * For <code>featureName</code>, establish a connection to an RLKS feature.
     *
     * @param featureName license feature name to associate with
     * @param licenseKey
     */
    public MultiLicenseRCLConnection(String featureName, String licenseKey) {
        this.featureName = featureName;
        this.licenseKey = licenseKey;
    }

    /**
     * @return The number of licenses currently checked out to this connection.
     */
    public int getNumberCheckedOutLicenses() {
        return numLicensesCheckedOut;
    }

    /**
     * Check out or check in licenses so that the number of wanted licenses is checked out
     * after this function returns.
     *
     * If the number of wanted licenses is more than are available, then as many licenses
     * as can be checked out are so checked out.
     *
     * @param numWantedLicenses desired number of checked out licenses.
     * @return the number of licenses successfully checked out.
     * @throws LicenseException
     */
    public int attemptToChangeLicenseNumber(int numWantedLicenses) throws LicenseException {
        // Fewer wanted means a full check-in followed by a fresh check-out; more wanted goes
        // straight to a check-out of the new total.
        if (numWantedLicenses < numLicensesCheckedOut) {
            decreaseToLicenseNumber(numWantedLicenses);
        } else if (numWantedLicenses > numLicensesCheckedOut) {
            increaseToLicenseNumber(numWantedLicenses);
        } else { // Nothing to do.
            if (log.isDebugEnabled()) {
                log.debug(String.format("No change in number of licenses (%d), no RLKS action needed.",
                        numWantedLicenses));
            }
        }

        // The returned count can be lower than requested when the server ran short, so callers
        // must read the result rather than assume the request succeeded.
        return numLicensesCheckedOut;
    }

    /**
     * @return the feature name associated with this instance.
     */
    public String getFeatureName() {
        return featureName;
    }

    /**
     * Decrease number of licenses checked out to <code>wantedLicenseNumber</code> by checking
     * in all licenses and checking out the wanted number again.
     *
     * @param wantedLicenseNumber
     * @return the number of licenses checked out.
     * @throws LicenseException
     */
    private int decreaseToLicenseNumber(int wantedLicenseNumber) throws LicenseException  {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Attempting to decrease licenses to %d", wantedLicenseNumber));
        }
        // The check-in always runs first, so during a decrease the connection briefly holds
        // nothing; if the following check-out finds too few licenses, recovery starts from zero.
        doCheckin();
        doCheckout(wantedLicenseNumber);

        return numLicensesCheckedOut;
    }

    /**
     * Attempt to increase (check-out) licenses to <code>amountOfNewLicenses</code>. Already
     * checked out licenses are not checked in first.
     *
     * @param amountOfNewLicenses total number of licenses wanted.
     * @return the number of licenses successfully checked out.
     * @throws LicenseException
     */
    private int increaseToLicenseNumber(int amountOfNewLicenses) throws LicenseException {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Attempting to increase licenses to %d", amountOfNewLicenses));
        }

        // The check-out asks for the full total, not the difference, and the licenses already held
        // are not checked in first.
        doCheckout(amountOfNewLicenses);

        return numLicensesCheckedOut;
    }

    private void doCheckin() throws LicenseException {
        if (log.isTraceEnabled()) {
            log.trace("Checking in all licenses");
        }

        // A count of 0 is used when building the license to check in, and the class contract is
        // that this returns every license of the feature.
        License licenseToCheckIn = createLicense(0);
        licenseToCheckIn.In_Name();
        // The reset comes only after In_Name returns, so if the check-in throws, the old count is
        // kept.
        numLicensesCheckedOut = 0;
    }

    /**
     * Checkout desired number of licenses. If desired number of licenses cannot be obtained,
     * checkout as many as possible.
     *
     * @param wantedLicenseNumber desired number of licenses to check out.
     * @return the number of licenses checked out.
     * @throws LicenseException
     */
    private int doCheckout(int wantedLicenseNumber) throws LicenseException {
        // A zero request never reaches the server; together with doCheckin this is how a decrease
        // to 0 ends.
        if (wantedLicenseNumber == 0) {
            if (log.isTraceEnabled()) {
                log.trace("Skipping check-out of 0 licenses.");
            }

            numLicensesCheckedOut = 0;
            return 0;
        }

        if (log.isTraceEnabled()) {
            log.trace(String.format("Checking out %d licenses", wantedLicenseNumber));
        }

        License license = createLicense(wantedLicenseNumber);
        try {
            license.Out_Name();
            // Any LicenseException other than LicenseNotAvailableException propagates and leaves
            // the count unchanged.
            numLicensesCheckedOut = wantedLicenseNumber;
        } catch (LicenseNotAvailableException licExcNotAvail) {
            // Recovery starts from the current count, which is 0 after a check-in and the previous
            // total on an increase.
            recoverAsManyLicensesAsPossible(wantedLicenseNumber);
        }

        if (log.isDebugEnabled()) {
           log.debug(String.format("Checked out %d licenses", numLicensesCheckedOut));
        }

        return numLicensesCheckedOut;
    }

    /**
     * Retries to check out as many licenses as possible via bisection between the number
     * currently checked out and the wanted number. A successful check-out raises the lower
     * bound, a failed one lowers the wanted number.
     *
     * @param wantedLicenseNumber the desired number of licenses
     * @return the actual number of licenses checked out.
     * @throws LicenseException
     */
    private int recoverAsManyLicensesAsPossible(int wantedLicenseNumber) throws LicenseException {

        if (log.isTraceEnabled()) {
            log.trace(String.format("License Recovery Status: %d licenses so far, hoping for %d",
                  numLicensesCheckedOut, wantedLicenseNumber));
        }

        // Nothing more to recover.
        if (numLicensesCheckedOut >= wantedLicenseNumber) {
            return numLicensesCheckedOut;
        }

        // Probes just above the midpoint, so the probe is always greater than the held count and
        // at most the target. Example: holding 0 and wanting 10 probes 6. If that works, the next
        // probe is 9 (floorDiv(16,2)+1). If 9 fails, the target drops to 8 and the next probe is 8
        // (floorDiv(14,2)+1). If 8 works, the next call sees 8 >= 8 and returns.
        int bisectLicenseNumber =
                (Math.floorDiv(numLicensesCheckedOut + wantedLicenseNumber, 2) + 1);

        License license = createLicense(bisectLicenseNumber);
        int nextWantedLicensesNum = wantedLicenseNumber;

        try {
            license.Out_Name();
            numLicensesCheckedOut = bisectLicenseNumber;
        } catch (LicenseNotAvailableException licenseNotAvailableException) {
            // A failure proves the probe is too many, so the new target is one below it; that
            // value is floorDiv(held+target,2), which is never below the held count.
            nextWantedLicensesNum = bisectLicenseNumber - 1;
        }

        return recoverAsManyLicensesAsPossible(nextWantedLicensesNum);
    }

    private License createLicense(int licenseTakenNumber) throws LicenseException {
        // The same fixed expiration array and numeric settings are used for every license built
        // here, for check-in as well as check-out.
        int[] expirationDate = {30};
        return getUCDLicenseControlFactory().newLicense(featureName, licenseKey, 2, licenseTakenNumber,
            0, expirationDate);
    }

    private UCDLicenseControlFactory getUCDLicenseControlFactory() {
        // The factory is fetched through getInstance on every license creation rather than kept in
        // a field.
        return UCDLicenseControlFactory.getInstance();
    }
}
