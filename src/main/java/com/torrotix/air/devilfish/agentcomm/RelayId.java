/*
 * Wraps a relay identifier that Naming accepts as a relay ID. Construction rejects null or invalid
 * strings, so every instance holds a checked value. Equality, hashing, ordering and toString all
 * follow the string, and getId and getEndpointId both return it unchanged.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.commons.util.Check;

import java.io.Serializable;

public final class RelayId implements Serializable, Comparable<RelayId>, EndpointId {

   private static final long serialVersionUID = 1L; // do not change

   public static boolean isRelayId(String id) {
      return Naming.isRelayId(id);
   }

   private final String id;

   public RelayId(String id) {
      Check.nonNull(id);
      if (!isRelayId(id)) {
         throw new IllegalArgumentException("Invalid relay ID: " + id);
      }
      this.id = id;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof RelayId) {
         return this.id.equals(((RelayId) obj).id);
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
   public int compareTo(RelayId o) {
      return this.id.compareTo(o.id);
   }

   @Override
   public String getId() {
      return this.id;
   }

   public String getEndpointId() {
      return this.id;
   }

   public String getUniqueSuffix() {
      // Returns the text after the first hyphen, so "relay-abc" gives "abc"; with no hyphen,
      // indexOf yields -1 and the whole ID is returned.
      return this.id.substring(this.id.indexOf('-') + 1);
   }
}
