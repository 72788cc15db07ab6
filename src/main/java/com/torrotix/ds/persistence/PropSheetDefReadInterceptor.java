/*
 * Refuses reads of unversioned property sheet definitions when the user may not read where the
 * definition is used: a non-admin user needs read access on the component that uses the
 * definition as a resource role sheet and on the resource template that owns it. Versioned
 * definitions pass without checks (the VC read interceptor covers them). Definitions are read deep
 * inside model code (a sheet's definition, a template's definition), also on server threads that
 * have no user bound; those, like the system user, are not restricted here.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.ReadInterceptor;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.security.SecurityUser;

public class PropSheetDefReadInterceptor
implements ReadInterceptor<PropSheetDef> {

  @Override
  public void interceptRead(PropSheetDef propSheetDef) {
    if (propSheetDef == null || propSheetDef.isVersioned()) {
      return;
    }

    SecurityUser user = UserLookup.getUser();
    // Server work without a bound user, the system user and admins may read every definition.
    if (UserLookup.isNobody(user) || UserLookup.isSystemUser(user) || UserLookup.isAdmin(user)) {
      return;
    }

    Component component =
        FactoryLookup.getComponentFactory().getComponentUsingResourceRolePropSheetDef(propSheetDef);
    if (component != null) {
      component.assertRead();
    }

    ResourceTemplate resourceTemplate =
        FactoryLookup.getResourceTemplateFactory().getResourceTemplateFromPropSheetDef(propSheetDef);
    if (resourceTemplate != null) {
      resourceTemplate.assertRead();
    }
  }
}
