/*
 * Supplies one HttpPropInfoHelper created lazily through a static holder class and shared by all
 * provider instances.
 */
package com.torrotix.air.property.lookup;

import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;

public class PropSheetHelpersLookupProvider {

    /**
     * The nested class is loaded only on the first getHttpPropInfoHelper call, which is when
     * HELPER is built.
     */
    private static class HttpPropInfoHelperInit {
        private static final HttpPropInfoHelper HELPER = new HttpPropInfoHelper();
    }

    
    public HttpPropInfoHelper getHttpPropInfoHelper() {
    
        return HttpPropInfoHelperInit.HELPER;
    }

}
