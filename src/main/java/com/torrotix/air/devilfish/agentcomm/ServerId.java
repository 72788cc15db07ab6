/*
 * Wraps a server identifier that Naming accepts as a server ID. Construction rejects null or
 * invalid strings. Equality, hashing, ordering and toString all follow the string.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.commons.util.Check;

import java.io.Serializable;

public final class ServerId implements Serializable, Comparable<ServerId>, EndpointId {

   private static final long serialVersionUID = 1L; // do not change

   public static boolean isServerId(String id) {
      return Naming.isServerId(id);
   }

   private final String id;

   public ServerId(String id) {
      Check.nonNull(id);
      if (!isServerId(id)) {
         throw new IllegalArgumentException("Invalid server ID: " + id);
      }
      this.id = id;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof ServerId) {
         return this.id.equals(((ServerId) obj).id);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.id.hashCode();
   }

   @Override
   public String toString() {
      return this.getId();
   }

   @Override
   public int compareTo(ServerId o) {
      return this.id.compareTo(o.id);
   }

   @Override
   public String getId() {
      return this.id;
   }

   public String getBrokerId() {
      // Returns the text after the first hyphen, so "server-b1" gives "b1"; an ID with no hyphen
      // is returned whole because indexOf yields -1.
      return this.id.substring(this.id.indexOf('-') + 1);
   }
}
