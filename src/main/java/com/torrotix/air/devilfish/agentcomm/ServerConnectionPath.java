package com.torrotix.air.devilfish.agentcomm;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Agent uses this to hold server connection information.
 *
 * This class is immutable (after construction) and therefore threadsafe.
 */
public final class ServerConnectionPath {

   /**
    * No equals override, so paths compare by identity. ServerConnectionInfo depends on this when
    * matching paths.
    */
   private final URI webSocketURI;
   private final URI httpURI;

   private final ProxyAddress proxy;

   /**
    * @param webSocketURI the URI that points to the Agent Comm WebSocket
    * endpoint.
    * @param proxy an optional proxy to connect to the Agent Comm WebSocket
    * endpoint. Use null to indicate no proxy.
    */
   public ServerConnectionPath(URI webSocketURI, ProxyAddress proxy) {
      webSocketURI.getClass();
      this.webSocketURI = webSocketURI;
      this.proxy = proxy;

      try {
         this.httpURI = new URI(
            "https:" +
            webSocketURI.getRawSchemeSpecificPart()
         );
      }
      catch (URISyntaxException e) {
         // Rethrown unchecked, so a URI that cannot be converted shows up as an argument error at
         // construction.
         throw new IllegalArgumentException(
            "cannot construct HTTP URI from WS URI: " +
            webSocketURI.toString(),
            e
         );
      }
   }

   @Override
   public String toString() {
      URI uri = getWebSocketURI();
      ProxyAddress proxy = getProxy();
      if (proxy != null) {
         // mark URI is via a proxy, just to make it clear this is a path
         return String.format("{. -> %s -> %s}", proxy, uri);
      }
      else {
         return String.format("{. -> %s}", uri);
      }
   }

   /**
    * Connection path used to connect to a WebSocket endpoint.
    */
   public URI getWebSocketURI() {
      return this.webSocketURI;
   }

   /**
    * HTTPS URI derived from the WebSocket URI.
    */
   public URI getHttpURI() {
      return this.httpURI;
   }

   /**
    * @return the proxy path used, or null if there is no proxy being used.
    */
   public ProxyAddress getProxy() {
      return this.proxy;
   }
}
