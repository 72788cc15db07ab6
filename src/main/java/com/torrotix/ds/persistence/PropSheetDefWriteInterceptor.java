/*
 * Rejects writes to property sheet definitions when the user lacks the permissions that go with
 * where the definition is used. Versioned definitions pass without checks. For all others, the
 * stored definition is looked up by id; if that finds nothing, the session is flushed and the
 * lookup is tried again. The permission checks then run inside a transaction that is begun and
 * ended on the shared TxManagerReference. An unauthenticated user is always refused, and admins
 * skip the component and resource template checks.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.WriteInterceptor;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.Objects;

public class PropSheetDefWriteInterceptor
implements WriteInterceptor<PropSheetDef> {

  private final TxManagerReference txman;

  public PropSheetDefWriteInterceptor() {
    this(UDTxManagerReference.INSTANCE);
  }

  /**
   * This constructor takes a different transaction manager reference, and a null reference makes
   * construction fail.
   */
  PropSheetDefWriteInterceptor(TxManagerReference txman) {
    this.txman = txman;
    Objects.requireNonNull(txman);
  }

  @Override
  public void interceptWrite(PropSheetDef propSheetDef) {
    if (propSheetDef.isVersioned()) {
      return;
    }

    PropSheetDefFactory propSheetDefFactory = PropSheetDefFactoryRegistry.getFactory();
    // first check version in database
    PropSheetDef psd = propSheetDefFactory.getPropSheetDefForId(propSheetDef.getId());
    if (psd == null) {
      // flush and check the cache for the entity
      txman.getSession().flush();
      psd = propSheetDefFactory.getPropSheetDefForId(propSheetDef.getId());
    }

    // The checks run on the definition that was looked up, which may still be null if both lookups
    // found nothing.
    runDbPropSheetDefChecks(psd);
  }

  private void runDbPropSheetDefChecks(PropSheetDef propSheetDef) {
    txman.begin();
    try {
      if (UserLookup.isNobody(UserLookup.getUser())) {
        throw new SecurityException("User is not properly authenticated, has no permissions");
      }
      if (!UserLookup.isAdmin(UserLookup.getUser())) {
        assertCanModifyComponentResourceRolePropSheetDef(propSheetDef);
        assertCanModifyResourceTemplatePropSheetDef(propSheetDef);
      }
    }
    finally {
      // end runs even when a check throws, so the transaction begun above is always closed.
      txman.end();
    }
  }

  private void assertCanModifyComponentResourceRolePropSheetDef(PropSheetDef propSheetDef) {
    // check if the user has permission to modify resource role prop sheet def for the component
    if (!UserLookup.isAdmin(UserLookup.getUser())) {
      Component component =
          FactoryLookup.getComponentFactory().getComponentUsingResourceRolePropSheetDef(propSheetDef);
      if (component != null) {
        // Only a definition used as a component's resource role sheet needs that component's
        // Manage Properties action; a definition no component uses passes this check.
        component.assertAction("Manage Properties");
      }
    }
  }

  private void assertCanModifyResourceTemplatePropSheetDef(PropSheetDef propSheetDef) {
    ResourceTemplate resourceTemplate =
        FactoryLookup.getResourceTemplateFactory().getResourceTemplateFromPropSheetDef(propSheetDef);
    if (resourceTemplate != null) {
      resourceTemplate.assertAction("Edit Basic Settings");
    }
  }

}
