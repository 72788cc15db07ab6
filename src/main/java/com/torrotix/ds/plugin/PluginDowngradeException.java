/*
 * Signals that a staged plugin's version is older than the one already loaded. PluginUpdate
 * catches this exception and deletes the staged file instead of loading it.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.i18n.TranslatableException;

public class PluginDowngradeException 
extends TranslatableException {

    private static final long serialVersionUID = 1L;


    public PluginDowngradeException(String id, Long loadVer, Long existingVer) {
        super("Attempt to load an old version %2 of %1 (Current loaded version is %3)", id, loadVer, existingVer);
    }
}
