/*
 * Refuses reads of unversioned property sheets to a caller that is not authenticated. Versioned
 * sheets are checked by the VC security read interceptor against the entity owning their path.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.ReadInterceptor;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

public class PropSheetReadInterceptor
implements ReadInterceptor<PropSheet> {

  @Override
  public void interceptRead(PropSheet propSheet) {
    // Versioned sheets are read without any check here.
    if (propSheet == null || propSheet.isVersioned()) {
      return;
    }

    SecurityUser user = UserLookup.getUser();
    if (user == null || UserLookup.isNobody(user)) {
      throw new SecurityException("User is not properly authenticated, has no permissions");
    }
  }
}
