/*
 * Holds string constants naming internal steps and the property keys each one uses. The steps
 * cover installing and uninstalling a Java package, setting Java home, and adding or removing a
 * server certificate pin. There is also an ".internal" suffix and an auth token environment name.
 */
package com.torrotix.air.devilfish.agentcomm;

public final class InternalStepConstants {

	public static final String INTERNAL = ".internal";
	public static final String ENVIRONMENT_AUTH_TOKEN = "AUTH_TOKEN";
	
	public static final String INSTALL_JAVA_PACKAGE = "installJavaPackage";
	public static final String INSTALL_JAVA_PACKAGE_PKG_ID = "javaPackageId";
    public static final String INSTALL_JAVA_PACKAGE_SERVER_URL = "serverUrl";
	
	public static final String UNINSTALL_JAVA_PACKAGE = "uninstallJavaPackage";
	public static final String UNINSTALL_JAVA_PACKAGE_PKG_NAME = "javaPackageName";
	
	public static final String SET_JAVA_HOME = "setJavaHome";
	public static final String SET_JAVA_HOME_JAVA_HOME = "javaHome";
	
	/**
	 * Add server certificate to pins.
	 */
	public static final String ADD_SERVER_PIN = "addServerPin";
	/**
	 * Shares the value "host" with REMOVE_SERVER_PIN_HOST.
	 */
	public static final String ADD_SERVER_PIN_HOST = "host";
	public static final String ADD_SERVER_PIN_CERTIFICATE = "certificate";

	/**
	 * Remove server certificate from pins.
	 */
	public static final String REMOVE_SERVER_PIN = "removeServerPin";
	public static final String REMOVE_SERVER_PIN_HOST = "host";
	public static final String REMOVE_SERVER_PIN_PUBLIC_KEY_FINGERPRINT = "publicKeyFingerprint";


	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private InternalStepConstants() {
		throw new UnsupportedOperationException();
	}
}
