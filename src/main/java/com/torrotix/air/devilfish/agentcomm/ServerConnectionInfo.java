package com.torrotix.air.devilfish.agentcomm;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Agent uses this to hold server connection information.
 *
 * This happens to be just a list of URIs, but client code should not assume
 * this will always be the case.
 *
 * This class is threadsafe.
 */
public class ServerConnectionInfo {

   private static final Logger log = Logger.getLogger(ServerConnectionInfo.class);

   public static class ProxyStatusEvent {

      private final ServerConnectionInfo source;
      private final ProxyAddress proxy;

      public ProxyStatusEvent(ServerConnectionInfo source, ProxyAddress proxy) {
         source.getClass();
         proxy.getClass();
         this.source = source;
         this.proxy = proxy;
      }

      public ServerConnectionInfo getSource() {
         return this.source;
      }

      public ProxyAddress getProxy() {
         return this.proxy;
      }
   }

   public static interface ProxyStatusListener {

      /**
       * Handle a proxy is being deemed healthy (not necessarily upgraded).
       */
      void proxyIsGood(ProxyStatusEvent event);

      /**
       * Handle a proxy is being deemed unhealthy (not necessarily downgraded).
       */
      void proxyIsBad(ProxyStatusEvent event);
   }

   /**
    * A randomly-ordered list of paths (ServerConnectionPath) of length N x M
    * from the given list of N URIs and a list of M proxies. If the list of
    * proxies is empty, then this is an N-length list of randomly-ordered
    * direct connections to each URI.
    *
    * This order never changes. Failure or success paths will move the active
    * "preferred" path dynamically using getPath()/pathIsGood()/pathIsBad(),
    * but those will not alter the order.
    */
   private final List<ServerConnectionPath> pathList;

   private final List<ProxyStatusListener> proxyStatusListeners;

   /**
    * Points to the next element in pathList to try using when no good path is
    * known. It is incremented by getPath() and reset to 0 when it reaches the
    * end of pathList, so it never goes out of bounds.
    *
    * Guarded by synchronized methods (getPath/pathIsGood/pathIsBad).
    */
   private int nextPath;

   /**
    * Currently the path to use, or null if a new one is not known (and needs
    * to be found).
    *
    * Guarded by synchronized methods (getPath/pathIsGood/pathIsBad).
    */
   private ServerConnectionPath goodPath;


   /**
    * @param wsUriList list of WebSocket URIs.
    * @param proxyList list of proxies to try, if any.
    */
   public ServerConnectionInfo(
         List<URI> wsUriList,
         List<ProxyAddress> proxyList)
   {
      wsUriList.getClass();
      proxyList.getClass();
      if (wsUriList.isEmpty()) {
         throw new IllegalArgumentException("need at least one URI");
      }

      List<ServerConnectionPath> pathList = new ArrayList<>();

      // Gives N x M paths, so 2 URIs and 3 proxies make 6 paths. With no proxies there are N
      // direct paths. A null proxy element throws here.
      for (URI wsUri : wsUriList) {
         if (proxyList.isEmpty()) {
            // consider a "path" that goes directly
            pathList.add(new ServerConnectionPath(wsUri, null));
         }
         else {
            // consider a "path" that goes through each proxy instead
            for (ProxyAddress proxy : proxyList) {
               proxy.getClass();
               pathList.add(new ServerConnectionPath(wsUri, proxy));
            }
         }
      }

      // Shuffled once at construction. Afterwards getPath only steps through this fixed order.
      Collections.shuffle(pathList); // randomize

      this.pathList = pathList;

      // Copy-on-write, so a listener can be added while a notification is iterating without a
      // ConcurrentModificationException.
      this.proxyStatusListeners = new CopyOnWriteArrayList<>();
   }

   /**
    * Constructor variant for more direct path control.
    *
    * @param pathList must have at least one element
    */
   public ServerConnectionInfo(List<ServerConnectionPath> pathList) {
      // Copying first leaves the caller's list unshuffled and unaffected by later changes to it. A
      // null list throws here.
      pathList = new ArrayList<>(pathList); // copy
      if (pathList.isEmpty()) {
         throw new IllegalArgumentException("need at least one connection path");
      }

      Collections.shuffle(pathList); // randomize

      this.pathList = pathList;

      this.proxyStatusListeners = new CopyOnWriteArrayList<>();
   }

   /**
    * Get server connection path to try next.
    */
   public synchronized ServerConnectionPath getPath() {
      if (this.goodPath != null) {
         return this.goodPath; // try goodPath first
      }

      // With no good path, hands out paths in rotation. With 3 paths, successive demotions give
      // indices 0, 1, 2, 0.
      ServerConnectionPath defaultPath = this.pathList.get(this.nextPath);

      // increment for next time
      this.nextPath++;
      // Keep nextPath in bounds
      if (this.nextPath >= pathList.size()) {
         this.nextPath = 0;
      }

      // The returned path at once becomes the good path and may notify listeners. getPath keeps
      // returning it until pathIsBad demotes it.
      pathIsGood(defaultPath); // become complacent

      return defaultPath;
   }

   public URI getWebsocketURI() {
      return getPath().getWebSocketURI();
   }

   public ProxyAddress getProxy() {
      return getPath().getProxy();
   }

   public URI getHttpURI() {
      return getPath().getHttpURI();
   }

   public void addProxyStatusListener(ProxyStatusListener listener) {
      this.proxyStatusListeners.add(listener);
   }

   /**
    * Indicate a path is known good.
    *
    * Does nothing if the path is already the good path or is not one of the
    * known paths.
    */
   public synchronized void pathIsGood(ServerConnectionPath path) {
      // ServerConnectionPath does not override equals, so contains and != match only the very
      // instances held in pathList.
      if (path != null && this.goodPath != path && this.pathList.contains(path)) {
         this.goodPath = path;
         log.info("Set preferred path: " + path);

         notifyProxyStatusListenersProxyIsGood(path.getProxy());
      }
   }

   /**
    * Indicate a path is known bad.
    *
    * Does nothing unless the path is the current good path.
    */
   public synchronized void pathIsBad(ServerConnectionPath path, Throwable cause) {
      if (path != null && this.goodPath == path && this.pathList.contains(path)) {
         /*
          * pathList.size()==1 means we don't have any other paths to try, so
          * we'll just keep going back to the same one.
          */
         if (pathList.size() > 1) {
            // With a single path, the good path is never cleared, so getPath keeps returning it
            // and listeners are never told it is bad.
            this.goodPath = null; // correct known good path

            log.info("Unset preferred path: " + path);
            if (log.isDebugEnabled()) {
               // Write a stacktrace along with message.
               if (cause == null) {
                  // Ensure we have a cause so we'll get a stack trace.
                  cause = new Exception("no cause provided");
               }
               log.debug("Path demotion reason: " + cause.getMessage(), cause);
            }

            if (pathList.get(nextPath) == path) {
               nextPath = (nextPath + 1) % pathList.size();
            }

            notifyProxyStatusListenersProxyIsBad(path.getProxy(), cause);
         }
      }
   }

   private void notifyProxyStatusListenersProxyIsGood(ProxyAddress proxy) {
      // Listeners run while this object's lock is held. A listener that blocks stalls every path
      // call, and calls back into this object re-enter on the same thread.
      assert Thread.holdsLock(this);

      // Direct paths have no proxy and produce no events.
      if (proxy != null && !this.proxyStatusListeners.isEmpty()) {
         ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);
         for (ProxyStatusListener listener : this.proxyStatusListeners) {
            listener.proxyIsGood(event);
         }
      }
   }

   private void notifyProxyStatusListenersProxyIsBad(
         ProxyAddress proxy, Throwable cause
   ) {
      assert Thread.holdsLock(this);

      if (proxy != null && !this.proxyStatusListeners.isEmpty()) {
         ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);
         for (ProxyStatusListener listener : this.proxyStatusListeners) {
            listener.proxyIsBad(event); // cause is not passed to listeners
         }
      }
   }
}
