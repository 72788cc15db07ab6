/*
 * Caches immutable read-only views of applications, keyed by application id together with version,
 * so each saved version of an application gets its own entry. Storage and lookup come from
 * RuntimeCache, which this class supplies with a key function and a way to build a view from an
 * Application.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ImmutableReadableApplication;
import com.torrotix.ds.subsys.deploy.config.ReadableApplication;

import java.util.UUID;

public class ApplicationCache extends RuntimeCache<ApplicationCache.ApplicationKey, ReadableApplication, Application> {

   /**
    * Two keys are equal only when both id and version match, so a version bump misses the old
    * entry.
    */
   public static final class ApplicationKey {

      private UUID id;
      private long version;

      public ApplicationKey(ReadableApplication applicationRT) {
         this.id = applicationRT.getId();
         this.version = applicationRT.getVersion();
      }

      @Override
      public boolean equals(final Object other) {
         if (other instanceof ApplicationKey) {
            ApplicationKey key = (ApplicationKey)other;
            return (this.id.equals(key.id) && this.version == key.version);
         } else {
            return false;
         }
      }

      @Override
      public int hashCode() {
         int result = 13;
         result = 31 * result + id.hashCode();
         // Folds the 64-bit version into an int by xoring its high and low halves, the same way
         // Long.hashCode does.
         result = 31 * result + (int)(this.version ^ (this.version >>> 32));
         return result;
     }
   }


   public ApplicationCache(int cacheSize) {
      super(cacheSize);
   }


   @Override
   protected ApplicationKey getKey(ReadableApplication rt) {
      return new ApplicationKey(rt);
   }

   @Override
   protected ReadableApplication createRT(Application template) {
      // Every cached view is an ImmutableReadableApplication copy built from the template.
      return new ImmutableReadableApplication(template);
   }
}
