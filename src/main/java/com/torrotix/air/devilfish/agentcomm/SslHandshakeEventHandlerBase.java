package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import javax.net.ssl.SSLSession;

/**
 * Base class for handling SSL handshake events.
 *
 * Override the default methods to implement behaviors.
 *
 * Children of this can reference this in pipeline to manipulate the pipeline
 * when applicable.
 */
public class SslHandshakeEventHandlerBase extends ChannelDuplexHandler {

   /**
    * Notifications of SSL handshake events.
    */
   class HandshakeListener {
      /**
       * SSL handshake success.
       *
       * @return true to propagate event, or false to suppress.
       * @throws Exception if there is a problem changing the pipeline.
       */
      boolean onHandshakeSuccess(
            ChannelHandlerContext ctx,
            SslSessionDetails sessionDetails
      ) throws Exception {
         // Forwards to the outer handler's overridable callbacks. A stub listener can replace this
         // to test userEventTriggered without subclassing.
         return SslHandshakeEventHandlerBase.this.onHandshakeSuccess(
            ctx,
            sessionDetails
         );
      }

      /**
       * SSL handshake failure.
       *
       * @return true to propagate event, or false to suppress.
       * @throws Exception if there is a problem changing the pipeline.
       */
      boolean onHandshakeFailure(
            ChannelHandlerContext ctx,
            Throwable cause
      ) throws Exception {
         return SslHandshakeEventHandlerBase.this.onHandshakeFailure(
            ctx,
            cause
         );
      }
   }

   /**
    * Instantiate and initialize SSL session details.
    */
   static class SslSessionDetailsFactory {
      private final String sslHandlerName;
      SslSessionDetailsFactory(String sslHandlerName) {
         sslHandlerName.getClass();
         this.sslHandlerName = sslHandlerName;
      }
      /**
       * Looks up the SSL handler by name at call time. If that handler has been renamed or removed
       * from the pipeline first, this throws instead of returning details.
       */
      SslSessionDetails create(ChannelHandlerContext ctx) {
         // Get SSL handler based on its name in the pipeline.
         SslHandler sslHandler = (SslHandler) ctx.pipeline().get(
            sslHandlerName);
         if (sslHandler == null) {
            throw new RuntimeException(
               "BUG: SSL handler not available to init SSL session details"
            );
         }
         SSLSession session = sslHandler.engine().getSession();

         SslSessionDetails sslSessionDetails =
            SslSessionDetails.createFromSSLSession(session);
         return sslSessionDetails;
      }
   }

   private final HandshakeListener handshakeListener;
   private final SslSessionDetailsFactory sslSessionDetailsFactory;

   /**
    * Public constructor.
    *
    * @param sslHandlerName the name of the SSL handler in the pipeline
    */
   public SslHandshakeEventHandlerBase(String sslHandlerName) {
      // Passing a null listener makes the other constructor install the default one that forwards
      // to this object's callbacks.
      this(sslHandlerName, null, new SslSessionDetailsFactory(sslHandlerName));
   }

   /**
    * Constructor for stubbing.
    *
    * The parameters are in a specific form so they can be stubbed
    * appropriately.
    *
    * @param sslHandlerName cannot be null
    * @param handshakeListener may be null to indicate none set
    * @param sslSessionDetailsFactory cannot be null
    */
   SslHandshakeEventHandlerBase(
         String sslHandlerName,
         HandshakeListener handshakeListener,
         SslSessionDetailsFactory sslSessionDetailsFactory)
   {
      sslHandlerName.getClass();

      // The default listener calls this object's callbacks, so subclass overrides take effect.
      if (handshakeListener == null) {
         handshakeListener = new HandshakeListener();
      }

      sslSessionDetailsFactory.getClass();

      this.handshakeListener = handshakeListener;
      this.sslSessionDetailsFactory = sslSessionDetailsFactory;
   }

   @Override
   public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      // Events other than handshake completion are always passed on.
      boolean propagateEvent = true;
      if (evt instanceof SslHandshakeCompletionEvent) {
         SslHandshakeCompletionEvent cevt = (SslHandshakeCompletionEvent) evt;
         if (cevt.isSuccess()) {
            // Read before the callback runs, so a callback that removes the SSL handler still
            // receives the session details.
            SslSessionDetails sslSessionDetails = this.sslSessionDetailsFactory.create(ctx);

            propagateEvent = this.handshakeListener.onHandshakeSuccess(
                  ctx,
                  sslSessionDetails
            );
         }
         else {
            propagateEvent = handshakeListener.onHandshakeFailure(
                  ctx,
                  cevt.cause()
            );
         }
      }

      if (propagateEvent) {
         // Skipped when a callback throws, so the event is not passed along in that case.
         ctx.fireUserEventTriggered(evt); // pass along
      }
   }

   /**
    * Callback for when SSL handshake is successful.
    *
    * @return true to propagate event, or false to suppress.
    * @throws Exception if there is a problem changing the pipeline.
    */
   protected boolean onHandshakeSuccess(
         ChannelHandlerContext ctx,
         SslSessionDetails sessionDetails
   ) throws Exception
   {
      // By default the success event is swallowed. A subclass must return true for later handlers
      // to see it.
      return false;
   }

   /**
    * Callback for when SSL handshake fails.
    *
    * @return true to propagate event, or false to suppress.
    * @throws Exception if there is a problem changing the pipeline.
    */
   protected boolean onHandshakeFailure(
         ChannelHandlerContext ctx,
         Throwable cause
   ) throws Exception
   {
      // By default the failure event is swallowed as well.
      return false;
   }
}
