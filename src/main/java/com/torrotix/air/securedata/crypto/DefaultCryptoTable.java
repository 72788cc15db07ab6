/*
 * Holds a process-wide CryptoTable that resolves names to the AES-128 and AES-256 ciphers, the
 * SHA-256 MAC, and two suites pairing each cipher with that one shared MAC. Static initialisation
 * builds the algorithm instances first, then the suites and a built-in table over them. The table
 * can be read or swapped through class-synchronised accessors.
 */
package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public final class DefaultCryptoTable {
  static final CipherAlgorithmAES128 aes128;
  static final CipherAlgorithmAES256 aes256;
  static final MACAlgorithmSHA256 sha256;
  
  static {
    try {
      aes128 = new CipherAlgorithmAES128();
      aes256 = new CipherAlgorithmAES256();
      sha256 = new MACAlgorithmSHA256();
    }
    catch (GeneralSecurityException e) {
      // Failing here aborts class initialisation, so later uses of this class throw
      // NoClassDefFoundError rather than seeing null algorithms.
      throw new ExceptionInInitializerError(e);
    }
  }
  
  private static CryptoTable defaultTable;
  
  public static final String AES128_HMACSHA256;
  public static final String AES256_HMACSHA256;
  
  static {
    // Depends on the earlier static block having already run, which Java guarantees by textual
    // order.
    final CryptoSuiteImpl aes128sha256 = new CryptoSuiteImpl(DefaultCryptoTable.aes128, DefaultCryptoTable.sha256);
    final CryptoSuiteImpl aes256sha256 = new CryptoSuiteImpl(DefaultCryptoTable.aes256, DefaultCryptoTable.sha256);
    
    AES128_HMACSHA256 = aes128sha256.getName();
    AES256_HMACSHA256 = aes256sha256.getName();
    
    defaultTable = new CryptoTable(){
          final Map<String, MACAlgorithm> macs = new HashMap<String, MACAlgorithm>();
          final Map<String, CipherAlgorithm> ciphers;
          {
            // Maps are keyed by each object's getName(); two objects with the same name would
            // leave only the later one.
            macs.put(sha256.getName(), sha256);
            
            ciphers = new HashMap<String, CipherAlgorithm>();
            ciphers.put(aes128.getName(), aes128);
            ciphers.put(aes256.getName(), aes256);
          }
          final Map<String, CryptoSuite> suites;
          {
            suites = new HashMap<String, CryptoSuite>();
            suites.put(AES128_HMACSHA256, aes128sha256);
            suites.put(AES256_HMACSHA256, aes256sha256);
          }
    
          // An unregistered name yields null, as do the other two lookups.
          public MACAlgorithm getMACAlgorithm(String algorithm) {
            return macs.get(algorithm);
          }
          
          public CipherAlgorithm getCipherAlgorithm(String algorithm) {
            return ciphers.get(algorithm);
          }
          
          public CryptoSuite getCryptoSuite(String suite) {
            return suites.get(suite);
          }
        }
    ;
  }
  
  public synchronized static CryptoTable get() {
    return defaultTable;
  }
  
  /**
   * Replaces the table without a null check and returns the previous one, so a caller can restore
   * it later.
   */
  public synchronized static CryptoTable set(CryptoTable table) {
    CryptoTable oldTable = defaultTable;
    defaultTable = table;
    return oldTable;
  }
  
  
  private DefaultCryptoTable() {
  }
}
