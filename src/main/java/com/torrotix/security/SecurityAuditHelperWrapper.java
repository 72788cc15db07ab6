/*
 * Exposes SecurityAuditHelper's static view-output-log audit call as an instance method.
 */
package com.torrotix.security;

public class SecurityAuditHelperWrapper {
	
	public void saveViewOutputLogAuditEntry(final String status, final Class<?> clazz) {
		SecurityAuditHelper.saveViewOutputLogAuditEntry(status, clazz);
	}

}
