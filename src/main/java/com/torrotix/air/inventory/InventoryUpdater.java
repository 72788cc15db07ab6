/*
 * Contract for one batch of inventory changes applied to a Hibernate session.
 */
package com.torrotix.air.inventory;

import org.hibernate.Session;

interface InventoryUpdater {
    void execute(Session session);

}
