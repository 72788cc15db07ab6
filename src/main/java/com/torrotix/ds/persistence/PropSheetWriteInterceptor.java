/*
 * Refuses writes to certain protected, unversioned property sheets by throwing
 * AirSecurityException before the write goes ahead.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.WriteInterceptor;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.security.AirSecurityException;

public class PropSheetWriteInterceptor
implements WriteInterceptor<PropSheet> {

  private static final String SYSTEM_CONFIG_PROP_SHEET_ID = "00000000-0000-0000-0000-000000000001";

  @Override
  public void interceptWrite(PropSheet propSheet) {
    // Versioned sheets are written without any check.
    if (propSheet.isVersioned()) {
      return;
    }

    throwExceptionIfCantModifyDBPropSheet(propSheet);
  }

  public void throwExceptionIfCantModifyDBPropSheet(PropSheet propSheet) {
    // The system config sheet is recognised by comparing the string form of the sheet's id with
    // the fixed constant.
    if (propSheet.getId().toString().equals(SYSTEM_CONFIG_PROP_SHEET_ID)) {
      throw new AirSecurityException("User lacks permission to modify the System Config PropSheet");
    }

    // Property context sheets, and agent internal sheets below, are detected through factories
    // fetched on each call. They are refused for every user, admins included.
    boolean isContextPropSheet = getPropertyContextFactory().isPropertyContextPropertySheet(propSheet.getId());
    if (isContextPropSheet) {
      throw new AirSecurityException("User lacks permission to modify the Property Context PropSheet");
    }

    if (getAgentFactory().isAgentInternalPropertySheet(propSheet)) {
      throw new AirSecurityException("Agent Internal PropSheets are not user modifiable.");
    }
  }

  private PropertyContextFactory getPropertyContextFactory() {
    return FactoryLookup.getPropertyContextFactory();
  }

  private AgentFactory getAgentFactory() {
    return FactoryLookup.getAgentFactory();
  }

}
