/*
 * Netty handler base that gates a TLS connection on a host name check and a public key pin check
 * run after the handshake. onHandshakeSuccess records the session details, stores the peer
 * identity, certificate and public key as channel attributes, and then either closes the channel
 * (host name mismatch or no certificate) or pauses data flow and starts the pin check with a
 * promise from the channel's event loop. PinCheckFutureListener resumes the flow when the check
 * yields true, and otherwise fires a completion event and closes the channel. Reads, writes,
 * flushes and inactivity are all routed through IOController, which does the pausing, resuming and
 * closing. Subclasses override startPinCheck and verifyPeerHostName; the versions here do nothing
 * with the promise and report every host name as OK.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.proxy.ProxyConnectException;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;
import io.netty.util.concurrent.Promise;

import java.nio.channels.ClosedChannelException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base class for a channel handler that features public key pinning.
 */
public class PublicKeyPinHandlerBase
        extends SslHandshakeEventHandlerBase
{
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final DefaultHostnameVerifier BROWSER_COMPATIBLE_HOSTNAME_VERIFIER =
            new DefaultHostnameVerifier( PublicSuffixMatcherLoader.getDefault() );
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private final Logger log = getLog();
    
    /**
     * Defaults to an inner instance that forwards to this handler's overridable startPinCheck; the
     * package-private constructor allows another to be supplied.
     */
    private final PinChecker pinChecker;
    /**
     * Receives every read, write, flush and inactive event, and performs the pause, resume and
     * insecure close steps.
     */
    private final IOController ioController;
    private final DevilfishAttrHelper attrHelper;
    private final PeerHostNameVerifier peerHostNameVerifier;
    private final CertificateNameHelper certificateNameHelper;
    
    /**
     * Decides whether ClosedChannelException handshake failures are logged at DEBUG instead of
     * ERROR.
     */
    private final boolean suppressLoadBalancerProbes;
    
    /**
     * Set in channelActive and read by PinCheckFutureListener, so channelActive must run before a
     * pin check completes.
     */
    private ChannelHandlerContext ctx;
    /**
     * Holds the value of the last pin check future that completed successfully.
     */
    private boolean publicKeyValid;
    /**
     * Null until onHandshakeSuccess runs; getPeerCertificate and getPeerIdentity read it.
     */
    private SslSessionDetails sslSessionDetails;

    /**
     * Either the shared OK instance or a failure carrying the expected and actual names; asking an
     * OK result for either name throws IllegalStateException.
     */
    public final static class PeerHostNameVerificationResult
    {
        public final static PeerHostNameVerificationResult OK =
                new PeerHostNameVerificationResult( true, null, null );
        
        public static PeerHostNameVerificationResult failed( String expected, String actual )
        {
            return new PeerHostNameVerificationResult( false, expected, actual );
        }
        
        private final boolean ok;
        private final String expected;
        private final String actual;
        
        private PeerHostNameVerificationResult( boolean ok, String expected, String actual )
        {
            this.ok = ok;
            this.expected = expected;
            this.actual = actual;
        }
        
        public boolean isOk()
        {
            return ok;
        }
     
        public String getExpected()
        {
            if( isOk() )
            {
                throw new IllegalStateException();
            }
            
            return expected;
        }
        
        public String getActual()
        {
            if( isOk() )
            {
                throw new IllegalStateException();
            }
            
            return actual;
        }
    }
    
    /**
     * Forwards to the overridable verifyPeerHostName, so a subclass override is used unless the
     * package-private constructor supplies another verifier.
     */
    class PeerHostNameVerifier
    {
        PeerHostNameVerificationResult verifyPeerHostName(
                ChannelHandlerContext ctx )
        {
            return PublicKeyPinHandlerBase.this.verifyPeerHostName( ctx );
        }
    }
    
    class PinChecker
    {
        /**
         * Performs public key pin check.  The outcome is reported using the given promise, which
         * returns a value of {@code true} to indicate that the public key is valid.
         * 
         * @param ctx The channel handler context.
         * @param promise The result promise.
         */
        void startPinCheck( ChannelHandlerContext ctx, Promise<Boolean> promise )
        {
            PublicKeyPinHandlerBase.this.startPinCheck( ctx, promise );
        }
    }
    
    /**
     * Constructs an instance of this class.
     * 
     * @param sslHandlerName The name of the SSL handler in the pipeline.
     * @param suppressLoadBalancerProbes Option to log handshake failures on closed channels, such
     * as those caused by load balancer probes, at debug level only.
     */
    public PublicKeyPinHandlerBase( String sslHandlerName, boolean suppressLoadBalancerProbes )
    {
        // An inner-class instance cannot be created in the arguments of this(...), since no
        // enclosing instance exists yet, so null is passed and the other constructor replaces it.
        this( sslHandlerName, null, new IOController(), new DevilfishAttrHelper(), null,
                new CertificateNameHelper(), suppressLoadBalancerProbes );
    }
    
    PublicKeyPinHandlerBase(
            String sslHandlerName,
            PinChecker pinChecker,
            IOController ioController,
            DevilfishAttrHelper attrHelper,
            PeerHostNameVerifier peerHostNameVerifier,
            CertificateNameHelper certificateNameHelper,
            boolean suppressLoadBalancerProbes )
    {
        super( sslHandlerName );
        
        // A null checker or verifier is replaced with the inner default that forwards to this
        // handler's own method.
        if( pinChecker == null )
        {
            pinChecker = new PinChecker();
        }
        ioController = Objects.requireNonNull( ioController );
        attrHelper = Objects.requireNonNull( attrHelper );
        if( peerHostNameVerifier == null )
        {
            peerHostNameVerifier = new PeerHostNameVerifier();
        }
        
        this.pinChecker = pinChecker;
        this.ioController = ioController;
        this.attrHelper = attrHelper;
        this.peerHostNameVerifier = peerHostNameVerifier;
        this.certificateNameHelper = certificateNameHelper;
        this.suppressLoadBalancerProbes = suppressLoadBalancerProbes;
    }
    
    SslSessionDetails getSslSessionDetails()
    {
        return sslSessionDetails;
    }
    
    void setSslSessionDetails( SslSessionDetails sslSessionDetails )
    {
        this.sslSessionDetails = sslSessionDetails;
    }
    
    /**
     * Starts a check of this handler's pinned public key.
     * 
     * @param ctx The channel context.
     * @param promise The promise to complete with the result.
     */
    protected void startPinCheck( ChannelHandlerContext ctx, Promise<Boolean> promise )
    {
        // do nothing
    }

    /**
     * Gets the X.509 certificate that identifies the peer, if known.
     * 
     * @return The peer certificate or {@code null}.
     */
    protected X509Certificate getPeerCertificate()
    {
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        SslSessionDetails details = sslSessionDetails;
        return details != null ? details.getPeerCertificate() : null;
    }

    /**
     * Gets the principal that identifies the peer, if known.
     * 
     * @return The peer principal or {@code null}.
     */
    protected X500Principal getPeerIdentity()
    {
        SslSessionDetails details = sslSessionDetails;
        return details != null ? details.getPeerPrincipal() : null;
    }

    /**
     * Gets the channel context.
     * 
     * @return The channel context or {@code null} if not present.
     */
    protected ChannelHandlerContext getChannelHandlerContext()
    {
        return ctx;
    }

    /**
     * Captures the context for PinCheckFutureListener, which has no context parameter of its own.
     */
    @Override
    public void channelActive( ChannelHandlerContext ctx )
            throws Exception
    {
        // capture the handler context
        this.ctx = ctx;
        ctx.fireChannelActive();
    }
    
    @Override
    public void channelRead( ChannelHandlerContext ctx, Object msg )
            throws Exception
    {
        // Routing every event through IOController lets it hold or drop traffic while the pin
        // check is pending.
        ioController.channelRead( ctx, msg );
    }
    
    @Override
    public void write( ChannelHandlerContext ctx, Object msg, ChannelPromise promise )
            throws Exception
    {
        ioController.write( ctx, msg, promise );
    }
    
    @Override
    public void flush( ChannelHandlerContext ctx )
            throws Exception
    {
        ioController.flush( ctx );
    }
    
    @Override
    public void channelReadComplete( ChannelHandlerContext ctx )
            throws Exception
    {
        ioController.channelReadComplete( ctx );
    }
    
    @Override
    public void channelInactive( ChannelHandlerContext ctx )
            throws Exception
    {
        ioController.channelInactive( ctx );
    }
    
    @Override
    protected boolean onHandshakeSuccess(
            ChannelHandlerContext ctx, SslSessionDetails sslSessionDetails )
    {
        // remember the details
        this.sslSessionDetails = sslSessionDetails;
        
        // log the event
        Channel ch = ctx.channel();
        // The handshake is logged with its protocol, cipher, peer name and public key fingerprint
        // before any check runs.
        log.info( String.format(
                "SSL handshake complete:"
                + " ch=%s"
                + " local=%s"
                + " remote=%s"
                + " proto=%s"
                + " cipher=%s"
                + " peer=%s"
                + " pubkeyfp=%s",
                ch.id(),
                ch.localAddress(),
                ch.remoteAddress(),
                sslSessionDetails.getProtocol(),
                sslSessionDetails.getCipherSuite(),
                sslSessionDetails.getPeerName(),
                sslSessionDetails.getPeerPublicKeyFingerprint() ) );
        
        // get the peer self-identifying event data
        X509Certificate peerCertificate = sslSessionDetails.getPeerCertificate();
        // The attributes below are set before any verification, so they are recorded whether or
        // not the checks pass.
        X500Principal peer = sslSessionDetails.getPeerPrincipal();
        
        // save the public key data for later use
        attrHelper.setPeerIdentity( ch, peer );
        attrHelper.setPeerCertificate( ch, peerCertificate );
        attrHelper.setPeerPublicKey( ch, sslSessionDetails.getPeerPublicKey() );
        
        // begin validation
        PeerHostNameVerificationResult hostVerifyResult = peerHostNameVerifier.verifyPeerHostName( ctx );
        // A host name mismatch closes the channel before the certificate is checked and before any
        // pin check starts.
        if( !hostVerifyResult.isOk() )
        {
            log.error( String.format(
                    "Peer failed host name verification:"
                    + " ch=%s"
                    + " local=%s"
                    + " remote=%s"
                    + " expected={%s}"
                    + " actual={%s}",
                    ch.id(),
                    ch.localAddress(),
                    ch.remoteAddress(),
                    hostVerifyResult.getExpected(),
                    hostVerifyResult.getActual() ) );
            
            // No pin check starts on this path, so no completion event is fired.
            ioController.closeInsecureChannel( ctx );
        }
        else if( peerCertificate == null )
        {
            log.error( String.format(
                    "Peer provided no identifying certificate:"
                    + " ch=%s"
                    + " local=%s"
                    + " remote=%s",
                    ch.id(),
                    ch.localAddress(),
                    ch.remoteAddress() ) );
            
            // A pin cannot be checked without a certificate, so the channel is closed at once.
            ioController.closeInsecureChannel( ctx );
        }
        else
        {
            // pause the dataflow until we determine whether it is acceptable
            ioController.pauseDataFlow( ctx );
            
            // A promise from the channel's event loop makes its listener run on that loop, the
            // same thread as the pipeline events.
            Promise<Boolean> pinCheckPromise = ch.eventLoop().newPromise();
            pinCheckPromise.addListener( new PinCheckFutureListener( sslSessionDetails ) );
            
            if( log.isDebugEnabled() )
            {
                log.debug( String.format(
                        "Checking pinned public key:"
                        + " ch=%s"
                        + " local=%s"
                        + " remote=%s"
                        + " peer=%s",
                        ch.id(),
                        ch.localAddress(),
                        ch.remoteAddress(),
                        sslSessionDetails.getPeerName() ) );
            }
            
            // Data flow stays paused until the promise completes; if it never completes, the
            // channel stays paused.
            pinChecker.startPinCheck( ctx, pinCheckPromise );
        }
        
        // Every path returns true, including the paths that close the channel.
        return true;
    }

    /**
     * The log level and form are chosen from the cause, the failure is logged, and the channel is
     * closed in every case.
     */
    @Override
    protected boolean onHandshakeFailure( ChannelHandlerContext ctx, Throwable cause )
    {
        Channel ch = ctx.channel();
        
        /*
         * Determine which method and its parameters for recording the exception.
         */
        Level level;
        boolean brief;
        
        // A ProxyConnectException anywhere in the cause chain is logged in full at DEBUG; a
        // top-level ClosedChannelException is brief, at DEBUG when suppressLoadBalancerProbes is
        // set and at ERROR otherwise; any other cause is logged in full at ERROR.
        if( isCauseProxyConnectException( cause ) )
        {
            level = Level.DEBUG;
            brief = false;
        }
        else if( cause instanceof ClosedChannelException )
        {
            if( suppressLoadBalancerProbes )
            {
                level = Level.DEBUG;
            }
            else
            {
                level = Level.ERROR;
            }
            
            brief = true;
        }
        else
        {
            level = Level.ERROR;
            brief = false;
        }
        
        /*
         * Log the bad news.
         */
        boolean fullLog;
        // Only a brief ERROR case gets a one-line message plus a separate DEBUG stack trace; all
        // other cases log one full entry with the trace at the chosen level. Example: a
        // ClosedChannelException with suppression off and DEBUG enabled gives an ERROR line naming
        // the cause, then the trace at DEBUG. With suppression on, the same failure gives one
        // DEBUG entry with the trace.
        boolean briefLog;
        boolean debugLog;
        
        if( brief && level == Level.DEBUG )
        {
            // the full trace log will be shown later as debug
            
            fullLog = log.isEnabledFor( level );
            briefLog = false;
            debugLog = false;
        }
        else if( brief && level != Level.DEBUG )
        {
            // show the brief reason for this bad news
            // ok to skip printing the full trace, but then show as debug too
            
            fullLog = false;
            briefLog = log.isEnabledFor( level );
            debugLog = log.isDebugEnabled();
        }
        else if( !brief && level == Level.DEBUG )
        {
            // the full trace log will be shown later as debug
            
            fullLog = log.isEnabledFor( level );
            briefLog = false;
            debugLog = false;
        }
        else
        {
            fullLog = log.isEnabledFor( level );
            briefLog = false;
            debugLog = false;
        }
        
        if( fullLog )
        {
            log.log( level, String.format(
                        "SSL handshake failed:"
                        + " ch=%s"
                        + " local=%s"
                        + " remote=%s",
                        ch.id(),
                        ch.localAddress(),
                        ch.remoteAddress() ),
                    cause );
        }
        
        if( briefLog )
        {
            // These placeholders stand when the cause is null; the message is wrapped in braces
            // only when the compiled text is non-empty.
            String causeClassName = "<unknown>";
            String causeMessage = "<none>";
            
            if( cause != null )
            {
                causeClassName = cause.getClass().getSimpleName();
                
                String causeStr = ChannelExceptionLoggingHelper.compileMessage( cause );
                if( !causeStr.isEmpty() )
                {
                    causeMessage = "{" + causeStr + "}";
                }
            }
            
            log.log( level, String.format(
                        "SSL handshake failed:"
                        + " ch=%s"
                        + " local=%s"
                        + " remote=%s"
                        + " cause=%s"
                        + " message=%s",
                        ch.id(),
                        ch.localAddress(),
                        ch.remoteAddress(),
                        causeClassName,
                        causeMessage ) );
        }
        
        if( debugLog )
        {
            log.debug( String.format(
                        "Stack trace for previous failure:"
                        + " ch=%s"
                        + " local=%s"
                        + " remote=%s",
                        ch.id(),
                        ch.localAddress(),
                        ch.remoteAddress() ),
                    cause );
        }
        
        // disconnect the channel
        ioController.closeInsecureChannel( ctx );
        
        // Returns true whatever was logged.
        return true;
    }
    
    /**
     * Walks the cause chain, so a ProxyConnectException wrapped at any depth is found; a null
     * cause gives false.
     */
    protected boolean isCauseProxyConnectException( Throwable cause )
    {
        while( cause != null )
        {
            if( cause instanceof ProxyConnectException )
            {
                return true;
            }
            
            cause = cause.getCause();
        }
        
        return false;
    }

    /**
     * Verifies that the peer specified by the given channel context is allowed by this handler's
     * connection settings.
     * 
     * @param ctx The channel context.
     * @return The result of the verification.
     */
    protected PeerHostNameVerificationResult verifyPeerHostName(
            ChannelHandlerContext ctx )
    {
        // by default, we have nothing to verify
        return PeerHostNameVerificationResult.OK;
    }
    
    /**
     * Uses the HttpClient DefaultHostnameVerifier with the default public suffix matcher. Only an
     * SSLException becomes a failed result, carrying the target name and the names the certificate
     * holds; any other exception propagates to the caller.
     */
    protected PeerHostNameVerificationResult verifyPeerHostNameWithBrowserAlgorithm(
            ChannelHandlerContext ctx,
            String targetHostName )
    {
        X509Certificate cert = getPeerCertificate();

        try
        {
            BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify( targetHostName, cert );
            return PeerHostNameVerificationResult.OK;
        }
        catch( SSLException e )
        {
            if( log.isDebugEnabled() )
            {
                log.debug( String.format(
                        "Host verification result:"
                        + " host=%s"
                        + " msg={%s}",
                        targetHostName, e.getMessage() ),
                        e );
            }
        }

        /*
         * The host name failed to validate.
         */
        return PeerHostNameVerificationResult.failed( targetHostName, getPeerCertificateHostName() );
    }

    protected String getPeerCertificateHostName()
    {
        X509Certificate cert = getPeerCertificate();
        String[] cns = certificateNameHelper.getCNs( cert );
        String[] sans = certificateNameHelper.getDNSSubjectAlts( cert );
        LinkedHashSet<String> names = new LinkedHashSet<>();

        /*
         * Only add the first common name.
         */
        if( cns.length > 0 )
        {
            names.add( cns[0] );
        }

        /*
         * Add all DNS subject alternative names.
         */
        if( sans.length > 0 )
        {
            names.addAll( Arrays.asList( sans ) );
        }

        if( names.isEmpty() )
        {
            return "<none>";
        }

        return StringUtils.join( names, ',' );
    }
    
    protected Logger getLog()
    {
        // Uses the runtime class, so a subclass logs under its own name; the log field is
        // initialized by this call during construction.
        return Logger.getLogger( getClass() );
    }
    
    /**
     * Created per handshake with that handshake's session details, which supply the peer name for
     * log messages.
     */
    class PinCheckFutureListener
            implements FutureListener<Boolean>
    {
        private final SslSessionDetails details;
        
        PinCheckFutureListener( SslSessionDetails details )
        {
            this.details = details;
        }
        
        @Override
        public void operationComplete( Future<Boolean> future )
        {
            // Uses the context captured in channelActive, not one tied to the future.
            Channel ch = ctx.channel();
            // Three outcomes: the check completed with a boolean, it was cancelled, or it failed
            // with some other cause.
            if( future.isSuccess() )
            {
                publicKeyValid = future.getNow();
                
                if( publicKeyValid )
                {
                    if( log.isDebugEnabled() )
                    {
                        log.debug( String.format(
                                "Pin is valid:"
                                + " ch=%s"
                                + " local=%s"
                                + " remote=%s"
                                + " peer=%s",
                                ch.id(),
                                ch.localAddress(),
                                ch.remoteAddress(),
                                details.getPeerName() ) );
                    }
                    
                    // The SUCCESS event is fired before resumeDataFlow, so handlers after this one
                    // see it ahead of anything the resume passes on.
                    ctx.fireUserEventTriggered( PublicKeyPinCheckCompletionEvent.SUCCESS );
                    
                    ioController.resumeDataFlow( ctx );
                }
                else
                {
                    log.error( String.format(
                            "Public key invalid:"
                            + " ch=%s"
                            + " local=%s"
                            + " remote=%s"
                            + " peer=%s",
                            ch.id(),
                            ch.localAddress(),
                            ch.remoteAddress(),
                            details.getPeerName() ) );
                    
                    // A false result is handled like a failed check: a FAILURE event is fired,
                    // then the channel is closed.
                    ctx.fireUserEventTriggered( PublicKeyPinCheckCompletionEvent.FAILURE );
                    
                    ioController.closeInsecureChannel( ctx );
                }
            }
            else if( future.isCancelled() || future.cause() instanceof CancellationException )
            {
                // Cancellation, detected through the future's state or a CancellationException
                // cause, is logged only at DEBUG but still closes the channel.
                if( log.isDebugEnabled() )
                {
                    log.debug( String.format(
                            "Public key pin check canceled:"
                            + " ch=%s"
                            + " local=%s"
                            + " remote=%s"
                            + " peer=%s"
                            + " active=%s",
                            ch.id(),
                            ch.localAddress(),
                            ch.remoteAddress(),
                            details.getPeerName(),
                            ch.isActive() ),
                            future.cause() );
                }
                
                // CANCELED lets downstream handlers tell a cancelled check apart from a rejected
                // key.
                ctx.fireUserEventTriggered( PublicKeyPinCheckCompletionEvent.CANCELED );
                
                ioController.closeInsecureChannel( ctx );
            }
            else
            {
                // Any other failure is logged at ERROR with its cause, and is treated like an
                // invalid key.
                log.error( String.format(
                        "Public key pin check failed:"
                        + " ch=%s"
                        + " local=%s"
                        + " remote=%s"
                        + " peer=%s",
                        ch.id(),
                        ch.localAddress(),
                        ch.remoteAddress(),
                        details.getPeerName() ),
                        future.cause() );
                
                ctx.fireUserEventTriggered( PublicKeyPinCheckCompletionEvent.FAILURE );
                
                ioController.closeInsecureChannel( ctx );
            }
        }
    }
}
