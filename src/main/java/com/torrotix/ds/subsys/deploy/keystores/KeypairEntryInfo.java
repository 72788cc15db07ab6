/*
 * Describes one key pair entry of a keystore: its alias, an active flag, its X.509 certificate,
 * and SHA-256 fingerprints of both the public key and the whole certificate. The public
 * constructor derives both fingerprints through X509CertificateHelper. The package-level
 * constructor takes them ready-made and skips that work. All fields are final, and the subject,
 * issuer and validity getters read straight from the stored certificate.
 */
package com.torrotix.ds.subsys.deploy.keystores;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Comparator;

public final class KeypairEntryInfo {
	/**
	 * Orders entries by alias ignoring case, so "alpha" sorts before "Beta" even though plain
	 * String order puts uppercase letters first.
	 */
	public static final Comparator<KeypairEntryInfo> BY_ALIAS = Comparator.comparing(KeypairEntryInfo::getAlias, String.CASE_INSENSITIVE_ORDER);
	
	private final String alias;
	private final boolean active;
	private final X509Certificate certificate;
	private final SHA256Hash publicKeyFingerprint, certificateFingerprint;
	
	/**
	 * Alias and certificate must be non-null, and both are checked before any hashing; a failure
	 * to encode the certificate while fingerprinting surfaces as CertificateEncodingException.
	 */
	public KeypairEntryInfo(String alias, boolean active, X509Certificate certificate) throws CertificateEncodingException {
		this.alias = alias;
		this.alias.getClass(); // NPE
		this.active = active;
		this.certificate = certificate;
		this.certificate.getClass(); // NPE
		
		final X509CertificateHelper helper = new X509CertificateHelper(certificate);
		this.publicKeyFingerprint = helper.createPublicKeySHA256Fingerprint();
		this.certificateFingerprint = helper.createSHA256Fingerprint();
	}
	
	// If we already know the fingerprints for this key
	KeypairEntryInfo(String alias, boolean active, X509Certificate certificate, SHA256Hash publicKeyFingerprint, SHA256Hash certificateFingerprint) {
		// All four reference arguments throw NullPointerException if null; the given fingerprints
		// are stored as they are, not recomputed or compared with the certificate.
		this.alias = alias;
		this.alias.getClass(); // NPE
		this.active = active;
		this.certificate = certificate;
		this.certificate.getClass(); // NPE
		this.publicKeyFingerprint = publicKeyFingerprint;
		this.publicKeyFingerprint.getClass(); // NPE
		this.certificateFingerprint = certificateFingerprint;
		this.certificateFingerprint.getClass(); // NPE
	}

	public String getAlias() {
		return this.alias;
	}
	
	public boolean isActive() {
		return this.active;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public SHA256Hash getPublicKeyFingerprint() {
		return this.publicKeyFingerprint;
	}

	public SHA256Hash getCertificateFingerprint() {
		return this.certificateFingerprint;
	}
	
	/**
	 * Helper to get the public key's certificate's subject. Saves a few steps.
	 * 
	 * @return this entry's cert's subject
	 */
	public String getSubject(){ 
		return this.getCertificate().getSubjectX500Principal().getName();
	}
	
	/**
	 * Helper to get the public key's certificate's issuer. Saves a few steps.
	 * 
	 * @return this entry's cert's issuer
	 */
	public String getIssuer(){ 
		return this.getCertificate().getIssuerX500Principal().getName();
	}
	
	/**
	 * Helper to get the public key's certificate's notBefore date in milliseconds. Saves a few steps.
	 * 
	 * @return this entry's cert's notBefore in milliseconds
	 */
	public long getNotBefore(){
		// Milliseconds since the epoch, as Date.getTime returns them; getNotAfter uses the same
		// scale.
		return this.getCertificate().getNotBefore().getTime();
	}
	
	/**
	 * Helper to get the public key's certificate's notAfter date in milliseconds. Saves a few steps.
	 * 
	 * @return this entry's cert's notAfter in milliseconds
	 */
	public long getNotAfter(){
		return this.getCertificate().getNotAfter().getTime();
	}
	
}
