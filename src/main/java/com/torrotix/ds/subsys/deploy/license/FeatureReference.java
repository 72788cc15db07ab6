/*
 * Names a licensable feature by its feature string and display name.
 */
package com.torrotix.ds.subsys.deploy.license;

public interface FeatureReference {
    String getFeatureString();
    String getFeatureString(boolean onlyProduct);
    String getDisplayName();
}
