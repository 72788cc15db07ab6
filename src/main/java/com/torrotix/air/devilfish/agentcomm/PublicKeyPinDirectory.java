/*
 * Keeps one PEM certificate file per host under a directory and hands out PublicKeyPin objects
 * backed by those files. getPinForHost maps a host key to a Pin held through a soft reference,
 * reading the host's file on a cache miss, while a two-entry deque of strong references keeps the
 * most recently requested pins from being reclaimed. Setting a pin's certificate validates it as
 * base64 X.509 data and writes it as PEM text, or deletes the file when set to null; loading
 * reverses this and deletes files whose content fails validation. The map, reference queue and
 * deque are guarded by synchronizing on the map, and each Pin synchronizes access to its own
 * certificate field. createDummyInstance returns a directory whose pins store nothing and touch no
 * files.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class PublicKeyPinDirectory
{
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger( PublicKeyPinDirectory.class );
    
    private static final String PEM_BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END_CERT = "-----END CERTIFICATE-----";
    private static final int PEM_LINE_LENGTH = 64;
    /**
     * Number of pins kept strongly reachable in lruList; any other pin stays reachable only
     * through its soft reference unless a caller holds it, so it may be cleared under memory
     * pressure.
     */
    private static final int LRU_LIST_SIZE = 2;
    
    private static CertificateFactory getX509CertificateFactory()
    {
        try
        {
            // CertificateException is checked, so it is wrapped to let the public constructor call
            // this inline.
            return CertificateFactory.getInstance( "x509" );
        }
        catch( CertificateException e )
        {
            // this should never happen
            throw new RuntimeException( "cannot create x509 certificate factory", e );
        }
    }

    /**
     * The returned directory ignores the host name: every pin reports a null certificate and zero
     * dates, and its setters discard their arguments. It is built with the private constructor, so
     * all fields are null, and the overriding getPinForHost never reads them.
     */
    public static PublicKeyPinDirectory createDummyInstance()
    {
        return new PublicKeyPinDirectory()
        {
            @Override
            public PublicKeyPin getPinForHost( String hostName )
            {
                return new PublicKeyPin()
                {
                    @Override
                    public void setPinnedPublicKeyModifiedDate( long modifiedDate )
                    {
                        // do nothing
                    }
                    
                    @Override
                    public void setPinnedPublicKeyCertificateModifiedDate( long modifiedDate )
                    {
                        // do nothing
                    }
                    
                    @Override
                    public void setPinnedPublicKeyCertificate( String pinnedPublicKeyCertificate )
                    {
                        // do nothing
                    }
                    
                    @Override
                    public long getPinnedPublicKeyModifiedDate()
                    {
                        return 0L;
                    }
                    
                    @Override
                    public long getPinnedPublicKeyCertificateModifiedDate()
                    {
                        return 0L;
                    }
                    
                    @Override
                    public String getPinnedPublicKeyCertificate()
                    {
                        return null;
                    }
                };
            }
        };
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final File directory;
    private final CertificateFactory x509CertificateFactory;
    private final Base64Codec base64Codec;

    /**
     * Receives PinnableReferences whose pins the garbage collector has cleared, so getPinForHost
     * can drop their stale map entries.
     */
    private final ReferenceQueue<Pin> refq;
    /**
     * One soft-referenced Pin per host key, so every caller asking for the same host while the
     * reference is uncleared shares one certificate state.
     */
    private final Map<HostKey,PinnableReference> host2pin;
    /**
     * Most recent first; holds at most LRU_LIST_SIZE pins as strong references.
     */
    private final Deque<Pin> lruList;
    
    public PublicKeyPinDirectory( File directory )
    {
        this( directory, getX509CertificateFactory(), Base64Codec.INSTANCE );
    }

    /**
     * Package-private so another certificate factory and codec can be supplied.
     */
    PublicKeyPinDirectory(
            File directory,
            CertificateFactory x509CertificateFactory,
            Base64Codec base64Codec )
    {
        directory = Objects.requireNonNull( directory );
        x509CertificateFactory = Objects.requireNonNull( x509CertificateFactory );
                Objects.requireNonNull( base64Codec );
        
        this.directory = directory;
        this.x509CertificateFactory = x509CertificateFactory;
        this.base64Codec = base64Codec;
        
        refq = new ReferenceQueue<>();
        host2pin = new HashMap<>();
        lruList = new ArrayDeque<>( LRU_LIST_SIZE );
    }
    
    /**
     * Leaves every field null; only createDummyInstance uses it, and its override never reaches
     * code that reads these fields.
     */
    private PublicKeyPinDirectory()
    {
        directory = null;
        x509CertificateFactory = null;
        base64Codec = null;
        refq = null;
        host2pin = null;
        lruList = null;
    }
    
    public PublicKeyPin getPinForHost( String hostName )
    {
        // The key's string form also names the host's certificate file, through createFileForHost.
        HostKey hostKey = new HostKey( HostName.of( hostName ) );
        Pin pin;
        
        synchronized( host2pin )
        {
            // remove stale pinnables
            PinnableReference stalePinnable;
            // Queued references have already lost their pin; removing their entries keeps the map
            // from growing with dead hosts.
            while( (stalePinnable = (PinnableReference)refq.poll()) != null )
            {
                host2pin.remove( stalePinnable.getKey() );
            }
            
            PinnableReference pinnable = host2pin.get( hostKey );
            // A reference can be cleared before it is queued, so an existing entry with a null
            // referent is reloaded the same way as a missing one.
            if( pinnable == null || (pin = pinnable.get()) == null )
            {
                File certificateFile = createFileForHost( hostKey );
                // Null when the file is absent or held invalid data, giving a pin with no
                // certificate.
                String certificate = loadCertificate( certificateFile );
                pin = new Pin( certificateFile, certificate );
                pinnable = new PinnableReference( hostKey, pin, refq );
                host2pin.put( hostKey, pinnable );
            }
            
            // track usage for LRU
            if( lruList.peekFirst() != pin )
            {
                // Example with lruList [A, B]: requesting C finds no C to remove, trims B, then
                // adds C, giving [C, A]; requesting A next removes A, skips trimming since the
                // size is now 1, and adds it back, giving [A, C].
                if( !lruList.remove( pin ) )
                {
                    // trim the LRU array
                    while( lruList.size() >= LRU_LIST_SIZE )
                    {
                        lruList.removeLast();
                    }
                }
                
                // add the pin to the front
                lruList.addFirst( pin );
            }
        }
        
        return pin;
    }
    
    /**
     * Validation happens before any file is touched, so invalid data throws a RuntimeException and
     * never reaches disk; Pin then leaves its field unchanged.
     */
    private void saveCertificate( File certificateFile, String certificate )
    {
        // validate
        if( !isValidCertificateData( certificate ) )
        {
            throw new RuntimeException( "certficate data is not valid" );
        }
        
        // save
        File file = certificateFile.getAbsoluteFile();
        
        try
        {
            log.info( "Saving pin certificate to disk:"
                    + " file=" + certificateFile.getAbsolutePath() );
            
            // The directory is created on first save, so it need not exist when the object is
            // constructed.
            IO.mkdirs( file.getParentFile() );
            
            try( Writer out = IO.openOutputText( file, StandardCharsets.US_ASCII ) )
            {
                out.write( PEM_BEGIN_CERT );
                out.write( "\n" );
                
                char[] chars = certificate.toCharArray();
                // Splits the base64 body into 64-character lines, each ending with a newline; a
                // 150-character body gives lines of 64, 64 and 22.
                for( int i = 0; i < chars.length; )
                {
                    int srcEnd = Math.min( i + PEM_LINE_LENGTH, chars.length );
                    out.write( chars, i, srcEnd - i );
                    
                    i = srcEnd;
                    
                    out.write( "\n" );
                }
                
                out.write( PEM_END_CERT );
                out.write( "\n" );
            }
        }
        catch( IOException e )
        {
            throw new RuntimeException( "file IO error: " + file.getAbsolutePath(), e );
        }
    }
    
    /**
     * Returns the base64 body between the PEM markers, or null when opening the file throws
     * FileNotFoundException or the body fails validation.
     */
    private String loadCertificate( File certificateFile )
    {
        File file = certificateFile.getAbsoluteFile();
        
        try
        {
            log.info( "Loading pin certificate from disk:"
                    + " file=" + file.getAbsolutePath() );
            
            // Lines before the BEGIN marker are skipped, each line is trimmed, and reading stops
            // at the END marker; without an END marker every line after BEGIN is appended.
            boolean begun = false;
            
            try( BufferedReader in = IO.openInputText( file, StandardCharsets.US_ASCII ) )
            {
                StringBuilder certificate = new StringBuilder();
                
                String line;
                while( (line = in.readLine()) != null )
                {
                    line = line.trim();
                    
                    if( !begun )
                    {
                        if( line.equals( PEM_BEGIN_CERT ) )
                        {
                            begun = true;
                        }
                    }
                    else
                    {
                        if( line.equals( PEM_END_CERT ) )
                        {
                            break;
                        }
                        else
                        {
                            certificate.append( line );
                        }
                    }
                }
                
                String certificateData = certificate.toString();
                
                // validate
                if( !isValidCertificateData( certificateData ) )
                {
                    log.info( "Removing corrupt certificate file:"
                            + " file=" + file.getAbsolutePath() );
                    
                    certificateData = null;
                    
                    // Deleting the corrupt file means the next load of this host finds no file
                    // instead of the same bad data.
                    IO.delete( certificateFile );
                }
                
                return certificateData;
            }
        }
        catch( FileNotFoundException e )
        {
            return null;
        }
        catch( IOException e )
        {
            throw new RuntimeException( "file IO error: " + file.getAbsolutePath(), e );
        }
    }
    
    private void removeCertificate( File certificateFile )
    {
        log.info( "Removing pin certificate from disk:"
                + " file=" + certificateFile.getAbsolutePath() );
        
        try
        {
            IO.delete( certificateFile );
        }
        catch( IOException e )
        {
            throw new RuntimeException( "file IO error", e );
        }
    }

    /**
     * Example: a host key whose string form is "h" maps to the file "h.crt" inside the directory.
     */
    private File createFileForHost( HostKey hostKey )
    {
        return new File( directory, hostKey + ".crt" );
    }
    
    /**
     * Data counts as valid only when it base64-decodes and the X.509 factory parses the bytes;
     * null data, and any exception from either step, give false.
     */
    private boolean isValidCertificateData( String certificateData )
    {
        boolean good;
        
        if( certificateData != null )
        {
            try
            {
                byte[] certificateBytes = base64Codec.decodeFromString( certificateData );
                x509CertificateFactory.generateCertificate(
                        new ByteArrayInputStream( certificateBytes ) );
                
                good = true;
            }
            catch( Exception e )
            {
                if( log.isDebugEnabled() )
                {
                    log.debug( "Invalid certificate data cause exception", e );
                }
                
                good = false;
            }
        }
        else
        {
            good = false;
        }
        
        return good;
    }
    
    /**
     * Carries the host key because a queued reference no longer yields its pin, and the key is
     * needed to find and remove the stale map entry.
     */
    static class PinnableReference extends SoftReference<Pin>
    {
        private final HostKey key;
        
        PinnableReference( HostKey key, Pin pin, ReferenceQueue<Pin> refq )
        {
            super( pin, refq );
            this.key = key;
        }
        
        HostKey getKey()
        {
            return key;
        }
    }
    
    /**
     * An inner class, so its setter can call the enclosing directory's saveCertificate and
     * removeCertificate for its own file.
     */
    class Pin implements PublicKeyPin
    {
        private final File certificateFile;
        private String certificate;
        
        Pin( File certificateFile, String certificate )
        {
            this.certificateFile = certificateFile;
            this.certificate = certificate;
        }
        
        @Override
        public synchronized String getPinnedPublicKeyCertificate()
        {
            return certificate;
        }
        
        @Override
        public synchronized void setPinnedPublicKeyCertificate( String pinnedPublicKeyCertificate )
        {
            // An unchanged value, including null to null, causes no file write or delete.
            if( !Objects.equals( certificate, pinnedPublicKeyCertificate ) )
            {
                if( pinnedPublicKeyCertificate != null )
                {
                    saveCertificate( certificateFile, pinnedPublicKeyCertificate );
                }
                else
                {
                    removeCertificate( certificateFile );
                }
                // Runs only after the disk operation returns, so a failed save or delete leaves
                // the in-memory certificate as it was.
                certificate = pinnedPublicKeyCertificate;
            }
        }
        
        /**
         * Dates are not tracked; setters ignore their values and getters return 0.
         */
        @Override
        public void setPinnedPublicKeyModifiedDate( long modifiedDate )
        {
            // do nothing
        }
        
        @Override
        public void setPinnedPublicKeyCertificateModifiedDate( long modifiedDate )
        {
            // do nothing
        }
        
        @Override
        public long getPinnedPublicKeyModifiedDate()
        {
            return 0L;
        }
        
        @Override
        public long getPinnedPublicKeyCertificateModifiedDate()
        {
            return 0L;
        }
    }
}
