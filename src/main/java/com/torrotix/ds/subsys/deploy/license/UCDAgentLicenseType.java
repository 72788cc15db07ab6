/*
 * Lists the agent license types, each with a feature string for license lookups, the message key
 * used for display, and an optional z/OS feature string. The static helpers group the types
 * offered by each vendor's licensing.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.air.i18n.I18nMessage;

import java.util.HashSet;
import java.util.Set;

/** An encapsulation of the different types of agent licenses types that the
 * application supports.
 */
public enum UCDAgentLicenseType implements FeatureReference {

    /**
     * Arguments are feature string, display message, then z/OS feature string. RDT, PVU and NONE
     * have no z/OS string, and NONE also has a null feature string.
     */
    FLOATING("IBMUCD_SS_AGENT",new I18nMessage("Floating"), "IBMUCD_SS_AGENT_Z"),
    AUTHORIZED("IBMUCD_Agent",new I18nMessage("Authorized"), "IBMUCD_Agent_Z"),
    RDT("RDT",new I18nMessage("RDT")),
    PVU("PVU",new I18nMessage("PVU")),
    HCL_AUTHORIZED("HCL_Agent",new I18nMessage("Authorized"), "HCL_Agent_Z"),
    NONE(null,new I18nMessage("No License"))
    ;

    /** The feature name of the license type.
     * @serial
     */
    private final String featureString;
    /** The name of the string to be used in the display
     * @serial
     */
    private final String displayString;

    /**
     * The name of the string to be used for ZOS agents;
     * May be null.
     */
    private final String zosFeatureString;

    private UCDAgentLicenseType() {
        this.featureString = null;
        this.displayString = null;
        this.zosFeatureString = null;
    }

    private UCDAgentLicenseType(String featureString, I18nMessage displayString) {
        this(featureString, displayString, null);
    }

    /**
     * Only the message key is stored, so getDisplayString returns a key, not translated text.
     */
    private UCDAgentLicenseType(String featureString, I18nMessage displayString, String zosFeatureString) {
        this.featureString = featureString;
        this.displayString = displayString.getKey();
        this.zosFeatureString = zosFeatureString;
    }

    /**
     * @return The feature name of the license type, defaults to non-ZOS
     */
    @Override
    public String getFeatureString() {
        return featureString;
    }

    /**
     * @param isZos True if the feature string should be for a zos agent, false otherwise
     * @return The feature string for the agent type as specified by isZos
     */
    @Override
    public String getFeatureString(boolean isZos) {
        // There is no fallback to the regular feature: asking RDT, PVU or NONE for the z/OS string
        // returns null.
        if (isZos) {
            return zosFeatureString;
        }else {
            return getFeatureString();
        }
    }

    public String getDisplayString() {
        return displayString;
    }

    @Override
    public String getDisplayName() {
        return getDisplayString();
    }

    /**
     * A new mutable set on each call, so callers may change it; RDT appears in both the HCL and
     * IBM groups.
     */
    public static Set<UCDAgentLicenseType> getHCLAgentLicenseTypes() {
        Set<UCDAgentLicenseType> hclTypes = new HashSet<>();
        hclTypes.add(UCDAgentLicenseType.HCL_AUTHORIZED);
        hclTypes.add(UCDAgentLicenseType.RDT);
        return hclTypes;
    }

    /**
     * Unlike the HCL group, this one includes NONE as well as the floating and PVU types.
     */
    public static Set<UCDAgentLicenseType> getIBMAgentLicenseTypes() {
        Set<UCDAgentLicenseType> ibmTypes = new HashSet<>();
        ibmTypes.add(UCDAgentLicenseType.AUTHORIZED);
        ibmTypes.add(UCDAgentLicenseType.FLOATING);
        ibmTypes.add(UCDAgentLicenseType.RDT);
        ibmTypes.add(UCDAgentLicenseType.PVU);
        ibmTypes.add(UCDAgentLicenseType.NONE);
        return ibmTypes;
    }

}
