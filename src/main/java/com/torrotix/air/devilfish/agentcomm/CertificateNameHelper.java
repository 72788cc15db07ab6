package com.torrotix.air.devilfish.agentcomm;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Reads the host names a certificate names: the common names (CN) of its subject and the DNS
 * entries of its subject alternative names. A null or unreadable certificate names nothing.
 */
public class CertificateNameHelper {

    private static final Logger log = Logger.getLogger(CertificateNameHelper.class);

    /**
     * Type code of a dNSName entry in X509Certificate.getSubjectAlternativeNames.
     */
    private static final int SAN_DNS_NAME = 2;

    /**
     * Returns the CN values of the subject, most specific (rightmost in RFC 2253 order, i.e. the
     * first listed in the usual string form) first.
     */
    public String[] getCNs(X509Certificate cert) {
        if (cert == null) {
            return new String[0];
        }
        List<String> cns = new ArrayList<>();
        try {
            LdapName name = new LdapName(cert.getSubjectX500Principal().getName());
            List<Rdn> rdns = new ArrayList<>(name.getRdns());
            // LdapName lists RDNs from the root down; the string form lists them leaf first.
            Collections.reverse(rdns);
            for (Rdn rdn : rdns) {
                if ("CN".equalsIgnoreCase(rdn.getType()) && rdn.getValue() != null) {
                    cns.add(rdn.getValue().toString());
                }
            }
        }
        catch (InvalidNameException e) {
            log.debug("Unable to parse certificate subject: " + e.getMessage(), e);
        }
        return cns.toArray(new String[cns.size()]);
    }

    /**
     * Returns the DNS names among the subject alternative names, in certificate order.
     */
    public String[] getDNSSubjectAlts(X509Certificate cert) {
        if (cert == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> alts = cert.getSubjectAlternativeNames();
            if (alts != null) {
                for (List<?> alt : alts) {
                    if (alt.size() >= 2
                            && alt.get(0) instanceof Integer
                            && ((Integer) alt.get(0)).intValue() == SAN_DNS_NAME
                            && alt.get(1) instanceof String) {
                        names.add((String) alt.get(1));
                    }
                }
            }
        }
        catch (CertificateParsingException e) {
            log.debug("Unable to parse certificate subject alternative names: " + e.getMessage(), e);
        }
        return names.toArray(new String[names.size()]);
    }
}
