/*
 * Holds the secret key and performs the primitive operations for URL tokens: URL-safe base64,
 * AES/CBC/PKCS5Padding encryption and decryption, HmacSHA256 over IV plus cipher text, and user ID
 * parsing. The constructor rejects a null key and runs one HMAC with it, so an unusable key fails
 * when the helper is built rather than on the first token. TaskResponseToken calls encrypt then
 * computeHmac when creating a token, and isValidHmac then decrypt when parsing one.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.ds.ServerConstants;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class UrlTokenHelper {

    private final SecretKey key;
    
    /**
     * Line length -1 turns off chunking, the empty separator adds nothing, and true selects the
     * URL-safe alphabet, which uses '-' and '_' and omits padding when encoding.
     */
    private final Base64 base64 = new Base64(-1, new byte[0], true);


    public UrlTokenHelper( SecretKey key ) throws Exception {
        this.key = key;
        this.key.getClass();
        checkMac();
    }


    UUID parseUserId( String id ) {
        if ( false == ServerConstants.USER_ID_FORMAT.matcher( id ).matches() ) {
            throw new IllegalArgumentException( "Not a valid user ID." );
        }
        return UUIDUtil.fromString( id );
    }


    String encodeBase64String( byte[] bytes ) {
        return base64.encodeToString( bytes );
    }


    byte[] decodeBase64( String base64String ) {
        assertUrlSafeBase64( base64String );
        return base64.decode( base64String );
    }


    /**
     * Feeds iv then cipherText into a new Mac on each call and returns a 32-byte tag; checked
     * exceptions become RuntimeException, which checkMac makes unlikely after construction.
     */
    byte[] computeHmac( byte[] iv, byte[] cipherText ) {
    
        final Mac mac;
        try {
            mac = Mac.getInstance( "HmacSHA256" );
            mac.init( key );
            mac.update( iv );
            mac.update( cipherText );
            return mac.doFinal();
        }
        catch ( InvalidKeyException | NoSuchAlgorithmException e ) {
            throw new RuntimeException( e );
        }
    }


    boolean isValidHmac( byte[] iv, byte[] cipherText, byte[] expectedHmac ) {
        byte[] computedHmac = computeHmac( iv, cipherText );
        return SecureEquals.secureEquals( computedHmac, expectedHmac );
    }


    /**
     * Builds a new Cipher on each call, and the IV must be 16 bytes for AES. PKCS5 padding rounds
     * the output up to whole blocks, so 50 bytes of input give 64 bytes of cipher text.
     */
    byte[] encrypt(byte[] input, byte[] iv) throws Exception {
    
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec( iv ) );
        return cipher.doFinal(input);
    }


    byte[] decrypt(byte[] input, byte[] iv) throws Exception {
    
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec( iv ) );
    
        return cipher.doFinal(input);
    }


    protected void checkMac() throws Exception {
        // fail early if the key cannot be used for HMAC
        byte[] data = new byte[32];
        Mac mac = Mac.getInstance( "HmacSHA256" );
        mac.init( key );
        mac.doFinal( data );
    }


    private void assertUrlSafeBase64( String s ) {
        if ( false == ServerConstants.URL_SAFE_BASE64_FORMAT.matcher( s ).matches() ) {
            throw new IllegalArgumentException( "Value is not base64." );
        }
    }

}
