/*
 * Gives access to token and cookie helpers. The token helpers are kept in static volatile fields
 * filled by the static setters, so every HelperLookup instance returns the same objects, and
 * returns null until the setters run.
 */
package com.torrotix.ds;

import com.torrotix.ds.web.tasks.DfeTokenHelper;
import com.torrotix.ds.web.tasks.UrlTokenHelper;
import com.torrotix.ds.web.util.CookieHelper;

public class HelperLookup {

    
    private static volatile DfeTokenHelper dfeTokenHelper;
    private static volatile UrlTokenHelper urlTokenHelper;

    public static void setUrlTokenHelper(UrlTokenHelper helper) {
        urlTokenHelper = helper;
    }
    
    public static void setDfeTokenHelper(DfeTokenHelper helper) {
        dfeTokenHelper = helper;
    }
    
    public DfeTokenHelper getDfeTokenHelper() {
        return dfeTokenHelper;
    }
    
    public UrlTokenHelper getUrlTokenHelper() {
        return urlTokenHelper;
    }
    
    public CookieHelper getCookieHelper() {
        return CookieHelper.getInstance();
    }
}
